/*
 * Starts the upload-application command with the default IO, HTTP and API factories and the
 * default JSON provider, passing the raw arguments in through GlobalProcessState.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

public class UploadApplicationMain {
    public static void main(String[] args) {
        new UploadApplicationCommand(new GlobalProcessState(args), new IOFactory(), new HttpClientFactory(),
                new DeployServerApiFactory(), JsonProvider.provider()).execute();
    }
}
