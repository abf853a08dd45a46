/*
 * Uploads a resource template definition to the deploy server and then aligns the template's
 * property definitions with the file. It fills in the hooks of AbstractUploadConfigCommand: file
 * content is parsed, loaded and validated into a ResourceTemplate, turned into a JSON payload, and
 * sent after any parent reference is replaced by the server's id. The post-upload hook reads the
 * template back by name and creates, updates or deletes server property definitions so they match
 * the local list. Arguments come from the command line or from saved configuration and are stored
 * in the inherited arguments field.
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
import java.util.Optional;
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
import ucd.pacc.model.config.ResourceTemplate;
import ucd.pacc.upload.PropertyDefinitionToJsonBuilder;
import ucd.pacc.upload.UploadResourceTemplate;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;
import ucd.pacc.util.JsonUtil;

public class UploadResourceTemplateCommand extends AbstractUploadConfigCommand<ResourceTemplate> {
    /**
     * Keys read from or written into the server's template JSON.
     */
    private static final String PARENT_ID = "parentId";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String PROP_SHEET_DEF = "propSheetDef";
    /**
     * Shared by loadFromFileContent and buildPayload, so loading, validation and payload building
     * use one helper.
     */
    private final UploadResourceTemplate uploadResourceTemplate = new UploadResourceTemplate();

    UploadResourceTemplateCommand(GlobalProcessState globalProcessState, IOFactory ioUtil, HttpClientFactory httpClientFactory,
            DeployServerApiFactory deployServerApiFactory, JsonProvider jsonProvider) {
        super(globalProcessState, ioUtil, httpClientFactory, deployServerApiFactory, jsonProvider);
    }

    @Override
    protected String getEntityTypeName() {
        return "resource template";
    }

    @Override
    protected String getUsageMessage() {
        return "Usage: upload-resource-template <user> <password> <server-url> <input-file>\n   Or: upload-resource-template <input-file>";
    }

    @Override
    protected String getEntityName(ResourceTemplate entity) {
        return entity.getName();
    }

    @Override
    protected ResourceTemplate loadFromFileContent(String fileContent) {
        JsonObject rawJson = new JsonUtil().readJsonObject(fileContent);
        ResourceTemplate entity = uploadResourceTemplate.loadResourceTemplateData(rawJson);
        // The entity is validated as soon as it is loaded, before any payload is built from it.
        uploadResourceTemplate.validateForUpload(entity);
        return entity;
    }

    @Override
    protected JsonObject buildPayload(ResourceTemplate entity) {
        return uploadResourceTemplate.buildPayload(entity);
    }

    @Override
    protected void uploadPayload(DeployServerApi serverApi, JsonObject payload) throws IOException, URISyntaxException {
        // A missing or empty parentId leaves the payload unchanged; otherwise the parent is looked
        // up on the server and its id replaces the value, e.g. a parentId of base becomes the id
        // the server returns for base. All other keys are copied as they are.
        String parentId = payload.getString(PARENT_ID, "");
        if (!parentId.isEmpty()) {
            Optional<JsonObject> parent = serverApi.getResourceTemplate(parentId);
            if (!parent.isPresent()) {
                // A failed lookup aborts before anything is uploaded.
                throw new IOException("Parent resource template '" + parentId + "' not found on server.");
            }
            String resolvedId = parent.get().getString(ID);
            JsonObjectBuilder builder = Json.createObjectBuilder();
            for (String key : payload.keySet()) {
                if (PARENT_ID.equals(key)) {
                    builder.add(PARENT_ID, resolvedId);
                } else {
                    builder.add(key, payload.get(key));
                }
            }
            payload = builder.build();
        }
        serverApi.uploadResourceTemplate(payload);
    }

    @Override
    protected void handlePostUpload(ResourceTemplate entity, DeployServerApi serverApi) throws IOException {
        syncPropertiesForResourceTemplate(entity, serverApi);
    }

    private static void syncPropertiesForResourceTemplate(ResourceTemplate entity, DeployServerApi serverApi) throws IOException {
        // Reads the template back by name; the id of its propSheetDef is the group that every
        // property create, update and delete below targets.
        JsonObject serverTemplate = serverApi.getResourceTemplate(entity.name).orElseThrow(
                () -> new IOException("Resource template '" + entity.name + "' not found on server after upload."));
        String propSheetDefId = serverTemplate.getJsonObject(PROP_SHEET_DEF).getString(ID);
        JsonArray serverPropDefs = serverTemplate.getJsonArray("propDefs");

        // Indexes server properties by name; with duplicate names the last one wins, and a missing
        // propDefs array leaves the map empty, so every local property is then created.
        Map<String, JsonObject> serverPropsByName = new HashMap<>();
        if (serverPropDefs != null) {
            for (int i = 0; i < serverPropDefs.size(); i++) {
                JsonObject prop = serverPropDefs.getJsonObject(i);
                serverPropsByName.put(prop.getString(NAME), prop);
            }
        }

        PropertyDefinitionToJsonBuilder propBuilder = new PropertyDefinitionToJsonBuilder();
        List<PropertyDefinition> cacProps = entity.properties;
        Set<String> matchedServerProps = new HashSet<>();

        // Each local property is sent with definitionGroupId added; a name found on the server
        // adds existingId and is updated, any other name is created.
        for (PropertyDefinition cacProp : cacProps) {
            String cacPropName = cacProp.getName().getValue();
            JsonObject baseJson = propBuilder.createPropertyDefinition(cacProp);
            JsonObjectBuilder payloadBuilder = Json.createObjectBuilder();
            for (String key : baseJson.keySet()) {
                payloadBuilder.add(key, baseJson.get(key));
            }
            payloadBuilder.add("definitionGroupId", propSheetDefId);

            JsonObject serverProp = serverPropsByName.get(cacPropName);
            try {
                if (serverProp != null) {
                    matchedServerProps.add(cacPropName);
                    payloadBuilder.add("existingId", serverProp.getString(ID));
                    serverApi.updateTemplatePropertyDef(propSheetDefId, cacPropName, payloadBuilder.build());
                } else {
                    serverApi.createTemplateProperty(propSheetDefId, payloadBuilder.build());
                }
            } catch (URISyntaxException e) {
                // The error becomes an IOException and stops the loop, leaving properties handled
                // so far already changed on the server.
                throw new IOException("Failed to sync property '" + cacPropName + "': " + e.getMessage(), e);
            }
        }

        // Delete orphaned server-only properties
        for (String serverPropName : serverPropsByName.keySet()) {
            // Example: the server holds a and b and the file lists a and c, so a was updated, c
            // created, and b is deleted here.
            if (!matchedServerProps.contains(serverPropName)) {
                try {
                    serverApi.deleteTemplatePropertyDef(propSheetDefId, serverPropName);
                } catch (URISyntaxException e) {
                    throw new IOException("Failed to delete property '" + serverPropName + "': " + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    protected void parseArguments() throws BadArgumentException {
        String[] args = getGlobalProcessState().getArguments();
        
        String user;
        String password;
        String serverUrl;
        String inputFileArg;

        // Only four arguments (user, password, URL, file) or one (file with saved credentials) are
        // accepted; there is no comment argument.
        if (args.length == 4) {
            CacConfig config = ConfigHelper.resolveStandardCredentials(args);
            user = config.getUsername();
            password = config.getPassword();
            serverUrl = config.getServerUrl();
            inputFileArg = args[3];
        } else if (args.length == 1) {
            CacConfig config = getCacConfig();
            user = config.getUsername();
            password = config.getPassword();
            serverUrl = config.getServerUrl();
            inputFileArg = args[0];
        } else {
            throw new BadArgumentException(getUsageMessage());
        }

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
        // Stored only after the URL, file type and file existence checks all pass.
        this.arguments = new AbstractUploadConfigCommand.Arguments(user, password, serverUrl, inputFile);
    }

    /**
     * Loads saved credentials and rejects an incomplete set, naming the missing fields, or unknown
     * fields when the loader cannot say which.
     */
    private static CacConfig getCacConfig() throws BadArgumentException {
        CacConfig config = new ConfigLoader().load();
        if (!config.isComplete()) {
            String missing = config.getMissingFields().orElse("unknown fields");
            throw new BadArgumentException("Missing credentials: " + missing + "\n"
                    + "Either provide all arguments: <user> <password> <server-url> <input-file>\n"
                    + "Or run 'cac setup' to save credentials, then use: <input-file>");
        }
        return config;
    }
}
