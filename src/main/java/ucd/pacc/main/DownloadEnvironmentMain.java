/*
 * Entry point that downloads one environment and writes it to a file by running the environment
 * command with default factories and the platform's JSON provider.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

/**
 * Downloads and converts an environment from the server.
 */
public class DownloadEnvironmentMain {
  public static void main(final String[] args) {
    new DownloadEnvironmentCommand(new GlobalProcessState(args),
                                   new IOFactory(),
                                   new HttpClientFactory(),
                                   new DeployServerApiFactory(),
                                   JsonProvider.provider()).execute();
  }
}
