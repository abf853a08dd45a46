/*
 * Entry point that downloads one component process and writes it to a file by handing the
 * command-line arguments to the shared process download command.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.download.DownloaderFactory;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

/**
 * Downloads and converts a component process from the server.
 */
public class DownloadComponentProcessMain {
  public static void main(final String[] args) {
    // The method reference chooses the server call that fetches the process by name. The other
    // arguments are fresh default factories and the platform's JSON provider.
    new DownloadProcessCommand(new GlobalProcessState(args),
                               new IOFactory(),
                               new HttpClientFactory(),
                               new DeployServerApiFactory(),
                               JsonProvider.provider(),
                               new DownloaderFactory(),
                               DeployServerApi::getComponentProcess).execute();
  }
}
