package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.download.DownloaderFactory;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

/**
 Downloads a process from the Deploy Admin server using
 {@link DownloadProcessCommand} with the application process lookup.
 */
public class DownloadApplicationTemplateProcessMain {

    public static void main(final String[] args) {
        // Uses the same getApplicationProcess lookup as DownloadApplicationProcessMain, so both
        // entry points fetch processes identically. The arguments pass through unchanged.
        new ucd.pacc.main.DownloadProcessCommand(new GlobalProcessState(args), new IOFactory(),
            new HttpClientFactory(), new DeployServerApiFactory(),
            JsonProvider.provider(), new DownloaderFactory(),
            DeployServerApi::getApplicationProcess).execute();
    }
}
