/*
 * Entry point that builds a DownloadResourceTemplateCommand from the command-line arguments and
 * default factories, then runs it.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

public class DownloadResourceTemplateMain {
    public static void main(String[] args) {
        new DownloadResourceTemplateCommand(
                new GlobalProcessState(args),
                new IOFactory(),
                new HttpClientFactory(),
                new DeployServerApiFactory(),
                JsonProvider.provider()).execute();
    }
}
