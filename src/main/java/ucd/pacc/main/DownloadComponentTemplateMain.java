/*
 * Entry point that downloads one component template and writes it to a file by running the
 * component template command with default factories and the platform's JSON provider.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

/**
 * Downloads and converts a component template from the server.
 */
public class DownloadComponentTemplateMain {
  public static void main(final String[] args) {
    new DownloadComponentTemplateCommand(new GlobalProcessState(args),
                                         new IOFactory(),
                                         new HttpClientFactory(),
                                         new DeployServerApiFactory(),
                                         JsonProvider.provider()).execute();
  }
}
