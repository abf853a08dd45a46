/*
 * Entry point that downloads one environment template and writes it to a file by running the
 * environment template command with default factories and the platform's JSON provider.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

public class DownloadEnvironmentTemplateMain {
  public static void main(final String[] args) {
    new DownloadEnvironmentTemplateCommand(new GlobalProcessState(args),
                                           new IOFactory(),
                                           new HttpClientFactory(),
                                           new DeployServerApiFactory(),
                                           JsonProvider.provider()).execute();
  }
}
