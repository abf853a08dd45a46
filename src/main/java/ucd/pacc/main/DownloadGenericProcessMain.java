/*
 * Entry point for downloading a generic process: it builds a DownloadProcessCommand from the
 * command-line arguments and default factories, passes DeployServerApi::getGenericProcess as the
 * fetch step, and runs it.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.download.DownloaderFactory;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

public class DownloadGenericProcessMain {
    public static void main(String[] args) {
        new DownloadProcessCommand(
                new GlobalProcessState(args),
                new IOFactory(),
                new HttpClientFactory(),
                new DeployServerApiFactory(),
                JsonProvider.provider(),
                new DownloaderFactory(),
                DeployServerApi::getGenericProcess).execute();
    }
}
