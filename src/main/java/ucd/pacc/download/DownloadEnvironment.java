/*
 * Builds an Environment model from an environment JSON object, then fills in properties, base
 * resources and deployment triggers from separate inputs. Finally it writes the assembled
 * environment as JSON or YAML. loadEnvironmentDataFromApi creates the object, and the other
 * loaders mutate it afterwards. parseAndAddBaseResources appends, so calling it again adds to the
 * earlier entries. writeEnvironmentToFile calls isEmpty on deploymentTriggers, so that list must
 * be non-null by then, for example after parseDeploymentTriggers has run.
 */
package ucd.pacc.download;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import ucd.pacc.model.Team;
import ucd.pacc.model.config.DeploymentTrigger;
import ucd.pacc.model.config.Environment;
import ucd.pacc.model.config.ExemptProcess;
import ucd.pacc.model.config.Property;
import ucd.pacc.util.DataTransformationUtil;
import ucd.pacc.util.FileTypeConverter;
import ucd.pacc.util.NamedEntityExtractor;
import ucd.pacc.util.Util;

public class DownloadEnvironment {
    /**
     * Used as the environment name when the raw JSON has no string "name".
     */
    private static final String DUMMY_ENV_NAME = "dummy-env";

    /**
     * Missing numeric settings default to 0, which the writer treats as "use system default". For
     * example, raw JSON without any cleanup keys ends up with useSystemDefault true in both
     * cleanup sections.
     */
    public Environment loadEnvironmentDataFromApi(JsonObject rawEnvironmentJson, String applicationName) {
        Environment environment = new Environment();

        environment.name = rawEnvironmentJson.getString("name", DUMMY_ENV_NAME);
        environment.applicationName = applicationName;
        environment.description = rawEnvironmentJson.getString("description", "");

        // Cleanup settings
        environment.cleanupDaysToKeep = rawEnvironmentJson.getInt("cleanupDaysToKeep", 0);
        environment.cleanupCountToKeep = rawEnvironmentJson.getInt("cleanupCountToKeep", 0);
        environment.historyCleanupDaysToKeep = rawEnvironmentJson.getInt("historyCleanupDaysToKeep", 0);
        environment.snapshotDaysToKeep = rawEnvironmentJson.getInt("snapshotDaysToKeep", 0);

        // Environment settings
        environment.requireApprovals = rawEnvironmentJson.getBoolean("requireApprovals", false);
        environment.noSelfApprovals = rawEnvironmentJson.getBoolean("noSelfApprovals", false);
        environment.lockSnapshots = rawEnvironmentJson.getBoolean("lockSnapshots", false);
        environment.requireSnapshot = rawEnvironmentJson.getBoolean("requireSnapshot", false);
        environment.inheritSystemCleanup = rawEnvironmentJson.getBoolean("inheritSystemCleanup", false);
        environment.useSystemDefaultDays = rawEnvironmentJson.getBoolean("useSystemDefaultDays", false);
        environment.externalApprovalAgent = rawEnvironmentJson.getString("externalApprovalAgent", "");
        environment.externalApprovalAgentPool = rawEnvironmentJson.getString("externalApprovalAgentPool", "");
        environment.externalApprovalProcess = rawEnvironmentJson.getString("externalApprovalProcess", "");
        // getJsonArray returns null when the key is absent, and that null is handed to
        // parseJsonArray as is.
        JsonArray exemptProcessesJson = rawEnvironmentJson.getJsonArray("exemptProcessesArray");
        // Only id and name are kept for each exempt process, and the writer later emits only the
        // name.
        environment.exemptProcessesArray = DataTransformationUtil.parseJsonArray(exemptProcessesJson, processObj -> {
            ExemptProcess exemptProcess = new ExemptProcess();
            exemptProcess.id = processObj.getString("id", "");
            exemptProcess.name =  processObj.getString("name", "");
            return exemptProcess;
        });
        // The gate is reduced through stripGate only when it is present and not JSON null.
        // Otherwise environment.gate is left untouched.
        if (rawEnvironmentJson.containsKey("gate") && !rawEnvironmentJson.isNull("gate")) {
            environment.gate = stripGate(rawEnvironmentJson.getJsonObject("gate"));
        }

        environment.teamMappings = DataTransformationUtil.extractTeams(rawEnvironmentJson);

        return environment;
    }

    /**
     * Does nothing when the input is null or lacks "environment-properties", which leaves any
     * existing list in place. Otherwise it replaces environment.environmentProperties wholesale.
     */
    public void loadEnvironmentPropertiesFromJson(Environment environment, JsonObject propertiesJson) {
        if (propertiesJson != null && propertiesJson.containsKey("environment-properties")) {
            JsonArray propertiesArray = propertiesJson.getJsonArray("environment-properties");
            environment.environmentProperties = DataTransformationUtil.parseJsonArray(propertiesArray, propObj -> {
                Property property = new Property();
                property.name = propObj.getString("name", "");
                property.value = propObj.getString("value", "");
                property.description = propObj.getString("description", "");
                property.secure = propObj.getBoolean("secure", false);
                return property;
            });
        }
    }

    /**
     * Creates the list on first use and then appends to it. A missing or empty path is mapped to
     * null and filtered out. For example, [{"path":"/a"},{"path":""},{}] adds only "/a".
     * Duplicates are not removed.
     */
    public void parseAndAddBaseResources(Environment environment, JsonArray rawBaseResources) {
        if (environment.baseResources == null) {
            environment.baseResources = new ArrayList<>();
        }

        List<String> resources = DataTransformationUtil.parseJsonArray(rawBaseResources, resourceObj -> {
            String path = resourceObj.getString("path", "");
            return path.isEmpty() ? null : path;
        });

        resources.stream()
                .filter(Objects::nonNull)
                .forEach(environment.baseResources::add);
    }

    /**
     * Replaces any existing triggers with one DeploymentTrigger.fromJson result per array element.
     */
    public void parseDeploymentTriggers(Environment environment, JsonArray rawTriggers) {
        environment.deploymentTriggers = DataTransformationUtil.parseJsonArray(rawTriggers, DeploymentTrigger::fromJson);
    }

    /**
     * Recursively keeps only the OR, AND and NOT arrays plus string type and name, and drops every
     * other key. Non-object items inside the logical arrays are discarded. For example,
     * {"AND":[{"type":"t","name":"n","id":"x"},"s"],"extra":1} becomes
     * {"AND":[{"type":"t","name":"n"}]}. A non-string type or name, or a non-array OR, AND or NOT,
     * throws ClassCastException.
     */
    private JsonObject stripGate(JsonObject raw) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        for (String key : raw.keySet()) {
            if (key.equals("OR") || key.equals("AND") || key.equals("NOT")) {
                JsonArray items = raw.getJsonArray(key);
                JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
                for (JsonValue item : items) {
                    if (item.getValueType() == JsonValue.ValueType.OBJECT) {
                        arrayBuilder.add(stripGate((JsonObject) item));
                    }
                }
                builder.add(key, arrayBuilder);
            } else if (key.equals("type") || key.equals("name")) {
                // Keep only essential keys
                builder.add(key, raw.getString(key));
            }
        }
        return builder.build();
    }
    /**
     * Assembles the output tree in a fixed key order and then delegates formatting to
     * FileTypeConverter.
     */
    public void writeEnvironmentToFile(Environment config, String outputFileType, BufferedWriter writer) throws IOException {
        JsonObjectBuilder root = Json.createObjectBuilder();

        // Required Root Fields
        root.add("type", "environment");
        root.add("name", config.name != null ? config.name : "");
        root.add("applicationName", config.applicationName != null ? config.applicationName : "");
        root.add("description", config.description != null ? config.description : "");

        // ArtifactCleanUpSettings
        // Use the system default when all retention values are 0 or -1
        boolean artifactUseSystemDefault = (config.cleanupCountToKeep == 0 || config.cleanupCountToKeep == -1) &&
                (config.cleanupDaysToKeep == 0 || config.cleanupDaysToKeep == -1) && (config.snapshotDaysToKeep == 0 || config.snapshotDaysToKeep == -1);
        // The raw retention numbers are written even when useSystemDefault is true. For example,
        // counts 0, days -1 and snapshots 0 give true, while any single positive value gives
        // false.
        root.add("ArtifactCleanUpSettings", Json.createObjectBuilder()
                .add("numberOfVersionsToRetain", config.cleanupCountToKeep)
                .add("daysToRetainVersions", config.cleanupDaysToKeep)
                .add("daysToRetainApplicationSnapshots", config.snapshotDaysToKeep)
                .add("useSystemDefault", artifactUseSystemDefault));

        // DeploymentHistoryCleanup
        // Check if historyCleanupDaysToKeep is 0 or -1
        boolean historyUseSystemDefault = (config.historyCleanupDaysToKeep == 0 || config.historyCleanupDaysToKeep == -1);
        root.add("deploymentHistoryCleanup", Json.createObjectBuilder()
                .add("daysToRetainDeploymentHistory", config.historyCleanupDaysToKeep)
                .add("useSystemDefault", historyUseSystemDefault));

        // Other boolean fields
        root.add("lockSnapshots", config.lockSnapshots != null ? config.lockSnapshots : false);
        // Null Boolean wrappers are written as false.
        root.add("noSelfApprovals", config.noSelfApprovals != null ? config.noSelfApprovals : false);
        root.add("requireApprovals", config.requireApprovals != null ? config.requireApprovals : false);
        root.add("requireSnapshot", config.requireSnapshot != null ? config.requireSnapshot : false);
        root.add("externalApprovalAgent", config.externalApprovalAgent != null ? config.externalApprovalAgent : "");
        root.add("externalApprovalAgentPool", config.externalApprovalAgentPool != null ? config.externalApprovalAgentPool : "");
        root.add("externalApprovalProcess", config.externalApprovalProcess != null ? config.externalApprovalProcess : "");

        // Exempt processes array - using NamedEntityExtractor's serializeToJsonCustom method
        if (config.exemptProcessesArray != null) {
            JsonArray exemptProcessesJson = NamedEntityExtractor.serializeToJsonCustom(config.exemptProcessesArray,
                    (process, builder) -> Util.addStringField(builder, "name", process.name));
            root.add("exemptProcessesArray", exemptProcessesJson);
        }

        // Extract and add environment properties if available
        if (config.environmentProperties != null && !config.environmentProperties.isEmpty()) {
            JsonObjectBuilder envPropertiesBuilder = Json.createObjectBuilder();
            for (Property property : config.environmentProperties) {
                // A null property name becomes the key "". As in any JsonObjectBuilder, a repeated
                // name overwrites the earlier entry.
                String propertyName = property.name != null ? property.name : "";
                JsonObjectBuilder propertyBuilder = Json.createObjectBuilder();
                propertyBuilder.add("value", property.value != null ? property.value : "");
                propertyBuilder.add("description", property.description != null ? property.description : "");
                propertyBuilder.add("secure", property.secure);
                envPropertiesBuilder.add(propertyName, propertyBuilder);
            }
            root.add("environment-properties", envPropertiesBuilder);
        }

        // Add team mappings array
        if (config.teamMappings != null && !config.teamMappings.isEmpty()) {
            JsonArrayBuilder teamsBuilder = Json.createArrayBuilder();
            for (Team team : config.teamMappings) {
                if (team.getTeamLabel() != null && !team.getTeamLabel().isEmpty()) {
                    teamsBuilder.add(team.getTeamLabel());
                }
            }
            JsonArray teamsArray = teamsBuilder.build();
            // Only add teams array if it has elements
            if (!teamsArray.isEmpty()) {
                root.add("teams", teamsArray);
            }
        }

        if (config.gate != null) {
            // The gate is written exactly as stored, which is the stripped form when it came
            // through the loader.
            root.add("gate", config.gate);
        }

        // Extract and add base resources if available
        if (config.baseResources != null && !config.baseResources.isEmpty()) {
            // Using NamedEntityExtractor's serializeToJson method
            JsonArray baseResourcesJson = NamedEntityExtractor.serializeToJson(config.baseResources,
                    resourcePath -> resourcePath);
            // Paths are written unchanged, because the mapper is the identity function.
            root.add("baseResources", baseResourcesJson);
        }

        // Add deployment triggers (never omit)
        JsonArrayBuilder triggersBuilder = Json.createArrayBuilder();
        if (!config.deploymentTriggers.isEmpty()) {
            for (DeploymentTrigger trigger : config.deploymentTriggers) {
                triggersBuilder.add(trigger.toJsonObject());
            }
        } else {
            DeploymentTrigger defaultTrigger = new DeploymentTrigger();
            triggersBuilder.add(defaultTrigger.toJsonObject());
        }
        root.add("deploymentTriggers", triggersBuilder);

        // Convert to final JSON object
        JsonObject finalJson = root.build();

        // The writer stays open, and closing it is left to the caller.
        FileTypeConverter.writeJsonOrYaml(finalJson, writer, outputFileType);

    }
}
