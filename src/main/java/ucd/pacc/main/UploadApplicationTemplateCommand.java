/*
 * Uploads an application template and reconciles its property definitions with the server. The
 * hooks of AbstractUploadConfigCommand parse the file's JSON into an ApplicationTemplate, validate
 * it, build the payload and send it with uploadApplicationTemplate. handlePostUpload re-reads the
 * template from the server to learn its property sheet path and id, then makes the server's
 * definitions match the file's. parseArguments accepts four arguments with explicit credentials or
 * one input file, using a local helper that loads and checks the saved configuration.
 */
package ucd.pacc.main;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.spi.JsonProvider;

import ucd.pacc.config.CacConfig;
import ucd.pacc.config.ConfigHelper;
import ucd.pacc.config.ConfigLoader;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.model.config.ApplicationTemplate;
import ucd.pacc.upload.PropertyDefinitionToJsonBuilder;
import ucd.pacc.upload.UploadApplicationTemplate;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;
import ucd.pacc.util.JsonUtil;

/**
 * Command class for uploading application templates to DeployServer.
 */
class UploadApplicationTemplateCommand extends AbstractUploadConfigCommand<ApplicationTemplate> {
    /**
     * One helper is used for loading, validating and building the payload for templates.
     */
    private final UploadApplicationTemplate uploadApplicationTemplate;

    UploadApplicationTemplateCommand(GlobalProcessState globalProcessState, IOFactory ioUtil, 
                                    HttpClientFactory httpClientFactory, DeployServerApiFactory deployServerApiFactory,
                                    JsonProvider jsonProvider) {
        super(globalProcessState, ioUtil, httpClientFactory, deployServerApiFactory, jsonProvider);
        this.uploadApplicationTemplate = new UploadApplicationTemplate();
    }

    @Override
    protected String getEntityTypeName() {
        return "application template";
    }

    @Override
    protected String getUsageMessage() {
        return "Usage: upload-application-template <user> <password> <server-url> <input-file>\n" +
               "   Or: upload-application-template <input-file>";
    }

    @Override
    protected String getEntityName(ApplicationTemplate template) {
        return template.getName();
    }

    @Override
    protected ApplicationTemplate loadFromFileContent(String fileContent) {
        // Each loaded template passes through validateForUpload before it is returned to the
        // caller.
        JsonObject rawJson = new JsonUtil().readJsonObject(fileContent);
        ApplicationTemplate template = uploadApplicationTemplate.loadApplicationTemplateData(rawJson);
        uploadApplicationTemplate.validateForUpload(template);
        return template;
    }

    @Override
    protected JsonObject buildPayload(ApplicationTemplate template) {
        return uploadApplicationTemplate.buildPayload(template);
    }

    @Override
    protected void uploadPayload(DeployServerApi api, JsonObject payload) 
            throws IOException, URISyntaxException {
        api.uploadApplicationTemplate(payload);
    }

    @Override
    protected void handlePostUpload(ApplicationTemplate template, DeployServerApi api) throws IOException {
        // Sync property definitions
        syncPropertiesForApplicationTemplate(template, api);
    }

    /**
     * Syncs property definitions of an uploaded application template with the server:
     * existing ones are updated, missing ones created, and server-only ones deleted.
     * 
     * @param template ApplicationTemplate with property definitions
     * @param api DeployServerApi for making HTTP calls
     * @throws IOException on API errors
     */
    private static void syncPropertiesForApplicationTemplate(ApplicationTemplate template, 
                                                             DeployServerApi api) 
            throws IOException {
        
        // Fetch the uploaded application template to get its PropSheetDef path and ID
        JsonObject serverJson = api.getApplicationTemplate(template.name)
            .orElseThrow(() -> new IOException("Application template '" + template.name + "' not found on server after upload."));
        
        // Extract PropSheetDef path from server response and convert / to &
        String propSheetDefPath = serverJson.getJsonObject("PropSheetDef").getString("path").replace("/", "&") + ".-1";
        // The sheet path has every / replaced by & and the literal suffix .-1 added, so a path a/b
        // becomes a&b.-1. That string addresses every create, update and delete below. The id is
        // added to each payload as definitionGroupId.
        String definitionGroupId = serverJson.getJsonObject("PropSheetDef").getString("id");
        
        // Get current server property definitions
        JsonArray serverPropDefs = serverJson.getJsonArray("propDefs");
        // Server definitions are indexed by name. A missing propDefs array leaves the map empty,
        // so every file definition is created and nothing is deleted. If two server entries share
        // a name, only the later is kept.
        Map<String, JsonObject> serverPropsByName = new HashMap<>();
        if (serverPropDefs != null) {
            for (int i = 0; i < serverPropDefs.size(); i++) {
                JsonObject serverProp = serverPropDefs.getJsonObject(i);
                serverPropsByName.put(serverProp.getString("name"), serverProp);
            }
        }
        
        // Convert CAC properties to server format
        PropertyDefinitionToJsonBuilder propBuilder = new PropertyDefinitionToJsonBuilder();
        List<PropertyDefinition> cacProps = template.propDefs;
        // This set collects the names of file definitions that matched a server definition, so the
        // delete pass can skip them.
        Set<String> matchedServerProps = new HashSet<>();
        
        // Process each CAC property definition
        for (PropertyDefinition cacProp : cacProps) {
            String cacPropName = cacProp.getName().getValue();
            JsonObject basePropJson = propBuilder.createPropertyDefinition(cacProp);

            // Add definitionGroupId to the base property JSON
            JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();
            // The base JSON is copied key by key into a new builder because a JsonObject cannot be
            // modified, and definitionGroupId is then added to the copy.
            for (String key : basePropJson.keySet()) {
                payloadBuilder.add(key, basePropJson.get(key));
            }
            payloadBuilder.add("definitionGroupId", definitionGroupId);
            
            // Check if property already exists on server
            JsonObject serverProp = serverPropsByName.get(cacPropName);
            
            try {
                // A name already on the server is updated, with its server id added as existingId;
                // any other name is created. For example, if the server has a and b and the file
                // has b and c, then b is updated, c is created and the later pass deletes a.
                if (serverProp != null) {
                    // Property exists - update it
                    matchedServerProps.add(cacPropName);
                    payloadBuilder.add("existingId", serverProp.getString("id"));
                    api.updateTemplatePropertyDef(propSheetDefPath, cacPropName, payloadBuilder.build());
                } else {
                    // Property doesn't exist - create it
                    api.createTemplateProperty(propSheetDefPath, payloadBuilder.build());
                }
            } catch (URISyntaxException e) {
                // A URISyntaxException on any one property is rethrown as IOException and stops
                // the loop. Definitions handled earlier stay changed, and the delete pass does not
                // run.
                throw new IOException("Failed to sync property '" + cacPropName + "': " + e.getMessage(), e);
            }
        }
        
        // Delete unmatched server properties
        for (String serverPropName : serverPropsByName.keySet()) {
            // Server definitions whose names never appeared in the file are deleted, and the first
            // failure stops any further deletions.
            if (!matchedServerProps.contains(serverPropName)) {
                try {
                    api.deleteTemplatePropertyDef(propSheetDefPath, serverPropName);
                } catch (URISyntaxException e) {
                    throw new IOException("Failed to delete property '" + serverPropName + "': " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Custom argument parsing for upload-application-template command.
     * Supports config fallback: if credentials not provided as args, use config file.
     */
    @Override
    protected void parseArguments() throws BadArgumentException {
        // Accepts exactly four arguments or exactly one. With four, the whole array goes to
        // ConfigHelper.resolveStandardCredentials and args[3] is the input file. With one, that
        // argument is the input file. Any other count throws with the usage message.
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
            CacConfig config = getCacConfig();
            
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

    /**
     * Loads the saved configuration with ConfigLoader and throws BadArgumentException naming the
     * missing fields when it is not complete. If getMissingFields is empty, the message says
     * unknown fields instead. The message tells the user to pass all four arguments or to run cac
     * setup.
     */
    private static CacConfig getCacConfig() throws BadArgumentException {
        // Try to load from config file
        CacConfig config = new ConfigLoader().load();
        
        if (!config.isComplete()) {
            String missing = config.getMissingFields().orElse("unknown fields");
            throw new BadArgumentException(
                "Missing credentials: " + missing + "\n" +
                "Either provide all arguments: <user> <password> <server-url> <input-file>\n" +
                "Or run 'cac setup' to save credentials, then use: <input-file>");
        }
        return config;
    }
}
