/*
 * Starts the resource template upload from the command line by wiring default factories and the
 * platform JSON provider into UploadResourceTemplateCommand and running execute.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

public class UploadResourceTemplateMain {

    public static void main(String[] args) {
        new UploadResourceTemplateCommand(
                new GlobalProcessState(args),
                new IOFactory(),
                new HttpClientFactory(),
                new DeployServerApiFactory(),
                JsonProvider.provider()
        ).execute();
    }
}
