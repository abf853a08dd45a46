package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

/**
usage: download-component <user> <password> <server url> <name> <output file
        name>
 Downloads a YAML/JSON file representing a Component from the Deploy Admin server.
 arguments:
 user - Deploy admin user
 password - Deploy admin password
 server url - base url for Deploy admin server
 name - Component name. Use quotes when name or group includes spaces.
 output file name - exact name of generated file (i.e. “my-app.yaml” or “my-mq-application.yml” or “my-process.json”)
  */
public class DownloadComponentMain {

    public static void main(final String[] args) {
        // Entry point that builds the command with default factories and the JSON provider from
        // JsonProvider.provider(). The one- and two-argument forms in the command's usage text
        // also work here.
        new DownloadComponentCommand(new GlobalProcessState(args), new IOFactory(),
            new HttpClientFactory(), new DeployServerApiFactory(),
            JsonProvider.provider()).execute();
    }
}
