/*
 * Downloads one component's configuration from the Deploy server into a JSON or YAML file.
 * parseArguments takes credentials, component name and output path from one of three argument
 * forms, checks the URL and file type, and keeps the result in the arguments field.
 * processConfiguration wraps the component lookup, the JSON-to-Component conversion and the file
 * write as functions. processDownload then runs them, so this class holds no download logic beyond
 * that wiring.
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
import ucd.pacc.download.DownloadComponent;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.model.config.Component;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;

/**
 * Command that downloads a component using {@link ucd.pacc.download.DownloadComponent}.
 * When only the output file is given, the component name is taken from the context.
 */
class DownloadComponentCommand extends AbstractConfigurationCommand {

    /**
     * Filled in only when parseArguments passes every check; processConfiguration dereferences it,
     * so it must not run before parsing.
     */
    private DownloadArguments arguments;

    DownloadComponentCommand(GlobalProcessState globalProcessState,
                              IOFactory ioUtil,
                              HttpClientFactory httpClientFactory,
                              DeployServerApiFactory deployServerApiFactory,
                              JsonProvider jsonProvider) {
        super(globalProcessState, ioUtil, httpClientFactory, deployServerApiFactory, jsonProvider);
    }

    @Override
    protected void parseArguments() throws BadArgumentException {
        String[] args = getGlobalProcessState().getArguments();

        String user;
        String password;
        String serverUrl;
        String componentName;
        String outputFile;

        // Forms by count: five values give user, password, URL, then the component name at index 3
        // and the file at index 4. Two values give name and file with stored credentials. One
        // value gives only the file, with the name from context.
        if (args.length == 5) {
            // Full credentials: download-component <user> <password> <server-url> <component-name> <output-file>
            CacConfig config = ConfigHelper.resolveStandardCredentials(args);
            user = config.getUsername();
            password = config.getPassword();
            serverUrl = config.getServerUrl();
            componentName = args[3];
            outputFile = args[4];
        } else if (args.length == 2) {
            // Short form: download-component <component-name> <output-file> (use credentials from CacConfig)
            CacConfig config = ConfigHelper.getCacConfig();
            user = config.getUsername();
            password = config.getPassword();
            serverUrl = config.getServerUrl();
            componentName = args[0];
            outputFile = args[1];
        } else if (args.length == 1) {
            // Context form: download-component <output-file> (get component-name from CacConfig context)
            CacConfig config = ConfigHelper.getCacConfig();
            user = config.getUsername();
            password = config.getPassword();
            serverUrl = config.getServerUrl();
            componentName = config.getComponentName();
            
            // Both null and empty names fail here, so an unset context ends parsing with a message
            // naming the setup command instead of sending an empty name to the server.
            if (componentName == null || componentName.isEmpty()) {
                throw new BadArgumentException(
                    "component-name is required. Provide as argument or set in context using 'cac setup --component <name>'"
                );
            }
            
            outputFile = args[0];
            // These lines show which context name was chosen; the other forms print nothing.
            System.out.println("[INFO] Using context values:");
            System.out.println("[INFO]   Component: " + componentName);
        } else {
            throw new BadArgumentException(
                "Usage: download-component <output-file>  (uses component from context)\n" +
                "   Or: download-component <component-name> <output-file>\n" +
                "   Or: download-component <user> <password> <server-url> <component-name> <output-file>"
            );
        }

        // Runs after every form, so credentials from configuration are held to the same URL and
        // file-type rules as typed ones.
        if (!ErrorHandler.isValidUrl(serverUrl)) {
            throw new BadArgumentException("The Server Url provided is invalid.");
        }

        if (!ErrorHandler.isValidOperationFileType(outputFile)) {
            throw new BadArgumentException("Invalid output file type. Please provide: json/yaml/yml");
        }

        arguments = new DownloadArguments(user,
            password, serverUrl, componentName, Paths.get(outputFile));
    }

    @Override
    protected void processConfiguration() throws IOException, GeneralSecurityException {
        DownloadComponent downloader = new DownloadComponent();
        // getComponent is the only component-specific server call; the parser and writer just
        // forward to the DownloadComponent instance, and processDownload decides when each runs.
        EntityDownloader componentDownloader = DeployServerApi::getComponent;
        Function<JsonObject, Component> componentParser =
            (JsonObject json) -> downloader.loadComponentDataFromApi(json);
        ConfigWriter<Component> writer =
            (config, fileType, out) -> downloader.writeComponentConfigToFile(config, fileType, out);

        // "component" is the label processDownload receives for this entity type.
        processDownload(arguments, "component", componentDownloader, componentParser,
            writer);
    }
}
