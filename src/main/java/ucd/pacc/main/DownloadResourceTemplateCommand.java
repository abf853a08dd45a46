/*
 * Downloads a resource template from the deploy server and writes it to a JSON or YAML file.
 * parseArguments accepts either five arguments with explicit credentials or two arguments with
 * credentials from the saved config, checks the URL and file extension, and stores everything in a
 * DownloadArguments. processConfiguration then wires a fetch, a JSON-to-ResourceTemplate parser
 * and a file writer into the inherited processDownload.
 */
package ucd.pacc.main;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.function.Function;

import javax.json.JsonObject;
import javax.json.spi.JsonProvider;

import ucd.pacc.config.CacConfig;
import ucd.pacc.config.ConfigHelper;
import ucd.pacc.download.DownloadArguments;
import ucd.pacc.download.DownloadResourceTemplate;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.model.config.ResourceTemplate;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;

class DownloadResourceTemplateCommand extends AbstractConfigurationCommand {
    /**
     * Null until parseArguments succeeds; processConfiguration passes it on as it stands.
     */
    private DownloadArguments arguments;

    DownloadResourceTemplateCommand(
            GlobalProcessState globalProcessState,
            IOFactory ioUtil,
            HttpClientFactory httpClientFactory,
            DeployServerApiFactory deployServerApiFactory,
            JsonProvider jsonProvider) {
        super(globalProcessState, ioUtil, httpClientFactory, deployServerApiFactory, jsonProvider);
    }

    @Override
    protected void parseArguments() throws BadArgumentException {
        String[] args = getGlobalProcessState().getArguments();
        String userName, password, serverUrl, resourceTemplateName, outputFile;

        // Example: user pwd url Web out.yml takes the template name and file from args[3] and
        // args[4], while Web out.yml takes them from args[0] and args[1]; any other count fails
        // with the usage text.
        if (args.length == 5) {
            // Credentials mode: <user> <password> <url> <resource-template-name>
            // <output-file>
            CacConfig cacConfig = ConfigHelper.resolveStandardCredentials(args);
            userName = cacConfig.getUsername();
            password = cacConfig.getPassword();
            serverUrl = cacConfig.getServerUrl();
            resourceTemplateName = args[3];
            outputFile = args[4];
        } else if (args.length == 2) {
            // No credentials mode: <resource-template-name> <output-file>
            CacConfig cacConfig = ConfigHelper.getCacConfig();
            userName = cacConfig.getUsername();
            password = cacConfig.getPassword();
            serverUrl = cacConfig.getServerUrl();
            resourceTemplateName = args[0];
            outputFile = args[1];
        } else {
            throw new BadArgumentException(
                    "Usage: download-resource-template <resource-template-name> <output-file>\n" +
                            "   Or: download-resource-template <user> <password> <server-url> <resource-template-name> <output-file>");
        }

        // The URL is checked before the file type, so input failing both reports the URL.
        if (!ErrorHandler.isValidUrl(serverUrl)) {
            throw new BadArgumentException("The Server Url provided is invalid.");
        }

        if (!ErrorHandler.isValidOperationFileType(outputFile)) {
            throw new BadArgumentException("Invalid output file type. Please provide: json/yaml/yml");
        }

        arguments = new DownloadArguments(
                userName,
                password,
                serverUrl,
                resourceTemplateName,
                Paths.get(outputFile));
    }

    @Override
    protected void processConfiguration() throws IOException, GeneralSecurityException {
        // One DownloadResourceTemplate instance supplies both the parser and the writer, so
        // parsing and writing run on the same object.
        DownloadResourceTemplate downloader = new DownloadResourceTemplate();

        EntityDownloader resourceTemplateDownloader = DeployServerApi::getResourceTemplate;
        Function<JsonObject, ResourceTemplate> parser = downloader::loadResourceTemplateDataFromApi;
        ConfigWriter<ResourceTemplate> writer = downloader::writeResourceTemplateConfigToFile;

        processDownload(arguments, "resource template", resourceTemplateDownloader, parser, writer);
    }
}
