package ucd.pacc.main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Optional;

import javax.json.JsonObject;
import javax.json.spi.JsonProvider;

import org.apache.http.impl.client.CloseableHttpClient;

import ucd.pacc.config.CacConfig;
import ucd.pacc.config.ConfigHelper;
import ucd.pacc.download.DownloadApplicationTemplate;
import ucd.pacc.download.DownloadArguments;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.model.config.ApplicationTemplate;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;

/**
 * Command that downloads an application template using
 * {@link ucd.pacc.download.DownloadApplicationTemplate} and writes it into a
 * subdirectory named after the template.
 */
class DownloadApplicationTemplateCommand extends AbstractConfigurationCommand {

    /**
     * Set only by parseArguments; processConfiguration relies on it having been set there.
     */
    private DownloadArguments arguments;

    DownloadApplicationTemplateCommand(GlobalProcessState globalProcessState,
                                      IOFactory ioUtil,
                                      HttpClientFactory httpClientFactory,
                                      DeployServerApiFactory deployServerApiFactory,
                                      JsonProvider jsonProvider) {
        super(globalProcessState, ioUtil, httpClientFactory, deployServerApiFactory, jsonProvider);
    }

    /**
     * Accepts only the five- and two-argument forms. Unlike applications and components, there is
     * no context form here.
     */
    @Override
    protected void parseArguments() throws BadArgumentException {
        String[] args = getGlobalProcessState().getArguments();

        String user;
        String password;
        String serverUrl;
        String applicationTemplateName;
        String outputFile;

        if (args.length == 5) {
            // Full credentials: download-application-template <user> <password> <server-url> <template-name> <output-file>
            CacConfig config = ConfigHelper.resolveStandardCredentials(args);
            user = config.getUsername();
            password = config.getPassword();
            serverUrl = config.getServerUrl();
            applicationTemplateName = args[3];
            outputFile = args[4];
        } else if (args.length == 2) {
            // Short form: download-application-template <template-name> <output-file> (use credentials from CacConfig)
            CacConfig config = ConfigHelper.getCacConfig();
            user = config.getUsername();
            password = config.getPassword();
            serverUrl = config.getServerUrl();
            applicationTemplateName = args[0];
            outputFile = args[1];
        } else {
            throw new BadArgumentException(
                "Usage: download-application-template <application-template-name> <output-file>\n" +
                "   Or: download-application-template <user> <password> <server-url> <application-template-name> <output-file>"
            );
        }

        if (!ErrorHandler.isValidUrl(serverUrl)) {
            throw new BadArgumentException("The Server Url provided is invalid.");
        }

        if (!ErrorHandler.isValidOperationFileType(outputFile)) {
            throw new BadArgumentException("Invalid output file type. Please provide: json/yaml/yml");
        }

        arguments = new DownloadArguments(user,
            password, serverUrl, applicationTemplateName, Paths.get(outputFile));
    }

    @Override
    protected void processConfiguration() throws IOException, GeneralSecurityException {
        // The template name becomes a directory relative to the working directory, and only the
        // file name of the output path is kept. For example, template "base" with output
        // "out/t.yaml" writes "base/t.yaml".
        DownloadApplicationTemplate downloader = new DownloadApplicationTemplate();
        String entityName = arguments.getEntityName();
        String entityType = "application template";
        CharsetEncoder encoder = getCharset().newEncoder();

        // Create subdirectory for the entity
        File outputDir = new File(entityName);
        // An existing directory is reused. If mkdirs fails, the method throws before any network
        // call.
        if (!outputDir.exists()) {
            boolean created = outputDir.mkdirs();
            if (!created) {
                throw new IOException("Failed to create output directory: " + outputDir.getAbsolutePath());
            }
        }
        
        // Place the file inside the subdirectory (use just the filename, not the full path)
        File outputFile = new File(outputDir, arguments.getOutputFile().getFileName().toString());
        
        // The type is taken from the file name: ".yml" or ".yaml" in any case gives "yml", and
        // anything else gives "json".
        String outputFileType = determineFileType(arguments.getOutputFile().getFileName().toString());
        // The client is closed when the block ends, including on failure; the output file is
        // opened only for the write, so a failed fetch leaves it as it was.
        // GeneralSecurityException from creating the client is rethrown as IOException.
        try (CloseableHttpClient httpClient = getHttpClientFactory().create(arguments.getUser(), arguments.getPassword())) {
            DeployServerApi api = getDeployServerApiFactory().create(httpClient, arguments.getUrl());
            Optional<JsonObject> entityJson;
            try {
                // Fetch errors are wrapped with the template name, then wrapped again by the outer
                // IOException catch, so the messages nest.
                entityJson = api.getApplicationTemplate(entityName);
            } catch (IOException e) {
                throw new IOException("Failed to fetch " + entityType + " '" + entityName
                    + "' from server: " + e.getMessage(), e);
            }
            // An empty Optional means the server returned no template with that name.
            if (!entityJson.isPresent()) {
                throw new IOException("No " + entityType + " named '" + entityName
                    + "' was returned by the server.");
            }
            // Fetch the notification scheme name for the template based on its ID.
            JsonObject raw = entityJson.get();
            // A missing field becomes "", so the check below needs no null test.
            String notificationSchemeId = raw.getString("notificationSchemeId", "");
            String resolvedNotificationSchemeName = "";
            // Any other id is looked up. If the lookup finds no name, an empty scheme name is
            // passed to the loader.
            if (!notificationSchemeId.isEmpty() &&
                !"00000000-0000-0000-0000-000000000000".equals(notificationSchemeId)) {
                // An explicit notification scheme ID is present, fetch its display name.
                Optional<String> schemeName = api.getNotificationSchemeNameFromId(notificationSchemeId);
                resolvedNotificationSchemeName = schemeName.orElse("");
            } else {
                // If none is provided we just assume default is used.
                resolvedNotificationSchemeName = "Default Notification Scheme";
            }
            ApplicationTemplate config;
            try {
                // Payload problems surface from the loader as RuntimeException and are turned into
                // IOException, so callers only handle one checked type.
                config = downloader.loadApplicationTemplateDataFromApi(raw, resolvedNotificationSchemeName);
            } catch (RuntimeException e) {
                // Catch any payload validation errors and give a wrapped error to the user.
                throw new IOException(
                    "Downloaded " + entityType + " payload for '" + entityName
                        + "' is invalid: " + e.getMessage(), e);
            }
            try (BufferedWriter fileWriter = getIOFactory().fileWriter(outputFile.toPath(), encoder)) {
                downloader.writeApplicationTemplateConfigToFile(config, outputFileType, fileWriter);
            } catch (IOException e) {
                throw new IOException("Failed to write downloaded " + entityType + " to file '"
                    + outputFile.getAbsolutePath() + "': " + e.getMessage(), e);
            }
            System.out.println("Finished downloading: " + entityName);
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to create secure connection for downloading "
                + entityType + " '" + entityName + "': " + e.getMessage(), e);
        } catch (IOException e) {
            // Wrap generic IO errors to provide context of the download operation
            throw new IOException("Download failed for " + entityType + " '" + entityName
                + "': " + e.getMessage(), e);
        }
    }

    /**
     * Returns only "yml" or "json". For example, "T.YAML" gives "yml" and "t.txt" gives "json".
     */
    private String determineFileType(String fileName) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".yml") || lower.endsWith(".yaml")) {
            return "yml";
        }
        return "json";
    }
}
