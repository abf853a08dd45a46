/*
 * Downloads one application process. The raw arguments go straight to DownloadProcessCommand, with
 * getApplicationProcess as its server lookup.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.download.DownloaderFactory;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

/**
 Downloads an Application Process from the Deploy Admin server using
 {@link DownloadProcessCommand}.
 */
public class DownloadApplicationProcessMain {

    public static void main(final String[] args) {
        // main adds no checks of its own; all argument handling happens inside the command.
        new ucd.pacc.main.DownloadProcessCommand(new GlobalProcessState(args), new IOFactory(),
            new HttpClientFactory(), new DeployServerApiFactory(),
            JsonProvider.provider(), new DownloaderFactory(),
                DeployServerApi::getApplicationProcess).execute();
    }
}
