/*
 * Entry point for downloading a component template process. It runs the shared process download
 * command with default factories and the platform's JSON provider, passing
 * DeployServerApi::getComponentProcess as the server call that fetches the process by name.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.download.DownloaderFactory;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

/**
 * Downloads and converts a component template process from the server.
 */
public class DownloadComponentTemplateProcessMain {
  public static void main(final String[] args) {
    new DownloadProcessCommand(new GlobalProcessState(args),
                               new IOFactory(),
                               new HttpClientFactory(),
                               new DeployServerApiFactory(),
                               JsonProvider.provider(),
                               new DownloaderFactory(),
                               DeployServerApi::getComponentProcess).execute();
  }
}
