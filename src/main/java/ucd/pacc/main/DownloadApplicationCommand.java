/*
 * Downloads one application's configuration from the Deploy server into a JSON or YAML file.
 * parseArguments picks credentials, application name and output path from the argument count,
 * checks the server URL and the file type, and stores them in the arguments field.
 * processConfiguration then builds three functions: one fetches the application through
 * DeployServerApi, one turns the JSON into an Application model, and one writes it. It hands them
 * to the shared processDownload, so the fetch, parse and write all run there.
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
import ucd.pacc.download.DownloadApplication;
import ucd.pacc.download.DownloadArguments;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.model.config.Application;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;

/**
 * Command that downloads an application using {@link ucd.pacc.download.DownloadApplication}.
 * When only the output file is given, the application name is taken from the context.
 */
public class DownloadApplicationCommand extends AbstractConfigurationCommand {

    /**
     * Set only as the last step of a successful parseArguments and read by processConfiguration,
     * so parsing must run first; it stays null if any check throws.
     */
    private DownloadArguments arguments;

    DownloadApplicationCommand(GlobalProcessState globalProcessState,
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
        String applicationName;
        String outputFile;

        // The argument count alone picks the form. Five values carry explicit credentials, with
        // the name at index 3 and the file at index 4. Two values take credentials from the stored
        // configuration. One value also takes the application name from the configured context.
        if (args.length == 5) {
            // Full credentials: download-application <user> <password> <server-url> <app-name> <output-file>
            CacConfig config = ConfigHelper.resolveStandardCredentials(args);
            user = config.getUsername();
            password = config.getPassword();
            serverUrl = config.getServerUrl();
            applicationName = args[3];
            outputFile = args[4];
        } else if (args.length == 2) {
            // Short form: download-application <app-name> <output-file> (use credentials from CacConfig)
            CacConfig config = ConfigHelper.getCacConfig();
            user = config.getUsername();
            password = config.getPassword();
            serverUrl = config.getServerUrl();
            applicationName = args[0];
            outputFile = args[1];
        } else if (args.length == 1) {
            // Context form: download-application <output-file> (get app-name from CacConfig context)
            CacConfig config = ConfigHelper.getCacConfig();
            user = config.getUsername();
            password = config.getPassword();
            serverUrl = config.getServerUrl();
            applicationName = config.getApplicationName();
            
            // A null or empty context name is rejected here, before the URL and file checks, so
            // the one-argument form never gets past parsing without a name.
            if (applicationName == null || applicationName.isEmpty()) {
                throw new BadArgumentException(
                    "application-name is required. Provide as argument or set in context using 'cac setup --application <name>'"
                );
            }
            
            // In this form the single argument is always the output file, never a name.
            outputFile = args[0];
            System.out.println("[INFO] Using context values:");
            System.out.println("[INFO]   Application: " + applicationName);
        } else {
            throw new BadArgumentException(
                "Usage: download-application <output-file>  (uses application from context)\n" +
                "   Or: download-application <application-name> <output-file>\n" +
                "   Or: download-application <user> <password> <server-url> <application-name> <output-file>"
            );
        }

        // These checks run for every form, so a URL read from the stored configuration is checked
        // the same way as one typed on the command line.
        if (!ErrorHandler.isValidUrl(serverUrl)) {
            throw new BadArgumentException("The Server Url provided is invalid.");
        }

        if (!ErrorHandler.isValidOperationFileType(outputFile)) {
            throw new BadArgumentException("Invalid output file type. Please provide: json/yaml/yml");
        }

        // The output path is kept as given, relative or absolute; only its type was checked above.
        arguments = new DownloadArguments(user,
            password, serverUrl, applicationName, Paths.get(outputFile));
    }

    @Override
    protected void processConfiguration() throws IOException, GeneralSecurityException {
        DownloadApplication downloader = new DownloadApplication();
        // Nothing is fetched or written in this method. The method reference and the two lambdas
        // only defer to getApplication and the DownloadApplication instance, and processDownload
        // calls them with "application" as the entity label.
        EntityDownloader applicationDownloader = DeployServerApi::getApplication;
        Function<JsonObject, Application> applicationParser =
            (JsonObject json) -> downloader.loadApplicationDataFromApi(json);
        ConfigWriter<Application> writer =
            (config, fileType, out) -> downloader.writeApplicationConfigToFile(config, fileType, out);

        processDownload(arguments, "application", applicationDownloader,
            applicationParser, writer);
    }
}
