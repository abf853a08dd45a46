/*
 * Uploads one application definition to the deploy server by filling in the hooks of
 * AbstractUploadConfigCommand. The input file's text is parsed as JSON, converted to an
 * Application and validated. It is then turned into a payload and sent with uploadApplication.
 * handlePostUpload syncs the application's properties, its component list and its tags through the
 * same api. parseArguments accepts either four arguments with explicit credentials or just the
 * input file with credentials from the saved configuration, and stores the result in the inherited
 * arguments field.
 */
package ucd.pacc.main;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.json.JsonObject;
import javax.json.spi.JsonProvider;

import ucd.pacc.config.CacConfig;
import ucd.pacc.config.ConfigHelper;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.model.config.Application;
import ucd.pacc.model.config.Property;
import ucd.pacc.upload.EntitySyncManager;
import ucd.pacc.upload.TagManager;
import ucd.pacc.upload.UploadApplication;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;
import ucd.pacc.util.JsonUtil;

/**
 * Command class for uploading application configurations to DeployServer.
 */
public class UploadApplicationCommand extends AbstractUploadConfigCommand<Application> {
    /**
     * One helper is created per command and used both to read the file content and to build the
     * payload.
     */
    private final UploadApplication uploadApplication;

    UploadApplicationCommand(GlobalProcessState globalProcessState, IOFactory ioUtil, 
                            HttpClientFactory httpClientFactory, DeployServerApiFactory deployServerApiFactory,
                            JsonProvider jsonProvider) {
        super(globalProcessState, ioUtil, httpClientFactory, deployServerApiFactory, jsonProvider);
        this.uploadApplication = new UploadApplication();
    }

    @Override
    protected String getEntityTypeName() {
        return "application";
    }

    @Override
    protected String getUsageMessage() {
        return "Usage: upload-application <user> <password> <server-url> <input-file>\n" +
               "   Or: upload-application <input-file>";
    }

    @Override
    protected String getEntityName(Application application) {
        return application.name;
    }

    @Override
    protected Application loadFromFileContent(String fileContent) {
        // validateForUpload is applied to every loaded Application before it is returned to the
        // caller.
        JsonObject rawJson = new JsonUtil().readJsonObject(fileContent);
        Application application = uploadApplication.readCacJson(rawJson);
        uploadApplication.validateForUpload(application);
        return application;
    }

    @Override
    protected JsonObject buildPayload(Application application) {
        return uploadApplication.createPayload(application);
    }

    @Override
    protected void uploadPayload(DeployServerApi api, JsonObject payload) 
            throws IOException, URISyntaxException {
        api.uploadApplication(payload);
    }

    @Override
    protected void handlePostUpload(Application application, DeployServerApi api) throws IOException {
        // Sync application properties if defined
        if (application.properties != null) {
            // Properties are keyed by name, so two entries with the same name keep only the later
            // one: entries env=a then env=b sync env=b. Any failure, checked or unchecked, is
            // rethrown as an IOException with the original as its cause, so callers only need to
            // handle IOException.
            try {
                Map<String, Property> propertyMap = new HashMap<>();
                for (Property prop : application.properties) {
                    propertyMap.put(prop.getName(), prop);
                }
                api.syncApplicationProperties(application.name, propertyMap);
            } catch (IOException e) {
                throw new IOException("Failed to sync application properties: " + e.getMessage(), e);
            } catch (Exception e) {
                throw new IOException("Failed to sync application properties: " + e.getMessage(), e);
            }
        }

        // Component sync runs only when the list has entries, so an empty list makes no component
        // call. Tag processing below runs every time, whether or not properties or components were
        // present.
        if (!application.components.isEmpty()) {
            // Sync components using EntitySyncManager
            new EntitySyncManager(api).syncApplicationComponents(application.name, application.components);
        }
        
        // Process tags
        new TagManager(api).processTags(application);
    }

    /**
     * Custom argument parsing for upload-application command.
     * Supports config fallback: if credentials not provided as args, use config file.
     */
    @Override
    protected void parseArguments() throws BadArgumentException {
        // Two argument counts are accepted. With four, the whole array goes to
        // ConfigHelper.resolveStandardCredentials and args[3] is the input file. With one, that
        // argument is the input file. Any other count, such as two or three, throws with the usage
        // message.
        String[] args = getGlobalProcessState().getArguments();
        
        if (args.length == 4) {
            CacConfig config = ConfigHelper.resolveStandardCredentials(args);
            String user = config.getUsername();
            String password = config.getPassword();
            String serverUrl = config.getServerUrl();
            String inputFileArg = args[3];
            
            // Validate inputs
            if (!ErrorHandler.isValidUrl(serverUrl)) {
                throw new BadArgumentException("Invalid server URL.");
            }
            
            if (!ErrorHandler.isValidOperationFileType(inputFileArg)) {
                throw new BadArgumentException("Invalid input file type. Please provide: json/yaml/yml");
            }
            
            Path inputFile = Paths.get(inputFileArg);
            if (!Files.exists(inputFile)) {
                throw new BadArgumentException("Input file does not exist: " + inputFileArg);
            }
            
            this.arguments = new AbstractUploadConfigCommand.Arguments(user, password, serverUrl, inputFile);
            return;
        }
        
        // Only the input file given: credentials come from the config file
        if (args.length == 1) {
            // Try to load from config file
            CacConfig config = ConfigHelper.getCacConfig();
            
            String user = config.getUsername();
            String password = config.getPassword();
            String serverUrl = config.getServerUrl();
            String inputFileArg = args[0];
            
            // Validate inputs
            if (!ErrorHandler.isValidUrl(serverUrl)) {
                throw new BadArgumentException("Invalid server URL.");
            }
            
            if (!ErrorHandler.isValidOperationFileType(inputFileArg)) {
                throw new BadArgumentException("Invalid input file type. Please provide: json/yaml/yml");
            }
            
            Path inputFile = Paths.get(inputFileArg);
            if (!Files.exists(inputFile)) {
                throw new BadArgumentException("Input file does not exist: " + inputFileArg);
            }
            
            this.arguments = new AbstractUploadConfigCommand.Arguments(user, password, serverUrl, inputFile);
            return;
        }
        
        // Invalid number of arguments
        throw new BadArgumentException(getUsageMessage());
    }
}
