/*
 * Entry point that downloads one external approval process by running the shared process download
 * command with default factories. It passes DeployServerApi::getExternalApprovalProcess as the
 * call that fetches the process by name.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.download.DownloaderFactory;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

public class DownloadExternalApprovalProcessMain {
  /**
   * Download an external approval process from the server.
  */
  public static void main(final String[] args) {
    new DownloadProcessCommand(new GlobalProcessState(args),
                               new IOFactory(),
                               new HttpClientFactory(),
                               new DeployServerApiFactory(),
                               JsonProvider.provider(),
                               new DownloaderFactory(),
                               DeployServerApi::getExternalApprovalProcess).execute();
  }
}
