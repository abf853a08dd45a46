package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

/**
 usage: download-application-template <user> <password> <server url> <application-template> <output file
        name>

 Downloads a YAML/JSON file representing an Application Template from the Deploy Admin server.

 arguments:
 user - Deploy admin user
 password - Deploy admin password
 server url - base url for Deploy admin server
 application-template - Application template name. Use quotes when name or group includes spaces.
 output file name - exact name of generated file (i.e. “my-app.yaml”)
 */
public class DownloadApplicationTemplateMain {

    public static void main(final String[] args) {
       // Entry point with default factories. Besides the five-argument form above, the command
       // also accepts <application-template> <output file name>, taking credentials from the
       // stored config.
       new DownloadApplicationTemplateCommand(new GlobalProcessState(args), new IOFactory(),
            new HttpClientFactory(), new DeployServerApiFactory(),
            JsonProvider.provider()).execute();
    }
}
