package ucd.pacc.download;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

import ucd.pacc.http.DeployServerApi;
import ucd.pacc.model.Team;
import ucd.pacc.model.config.EnvironmentTemplate;
import ucd.pacc.model.config.ExemptProcess;
import ucd.pacc.util.DataTransformationUtil;
import ucd.pacc.util.FileTypeConverter;
import ucd.pacc.util.JsonUtil;

/**
 * Turns an environment template object from the deploy server into an EnvironmentTemplate and
 * writes it back out as a JSON or YAML config. Gate conditions that refer to status UUIDs are
 * resolved to readable {type, name} objects.
 */
public class DownloadEnvironmentTemplate {

    /**
     * Loads environment template data from API response
     * @param rawEnvironmentObj JSON object from deployserver
     * @param applicationTemplateName name of the application template this environment belongs to
     * @return EnvironmentTemplate object with data from deployserver
     */
    public EnvironmentTemplate loadEnvironmentTemplateDataFromApi(JsonObject rawEnvironmentObj, String applicationTemplateName) {

        // Create EnvironmentTemplate object with basic fields
        EnvironmentTemplate environmentTemplate = new EnvironmentTemplate(
                DataTransformationUtil.safeGetString(rawEnvironmentObj, "name"),
                applicationTemplateName
        );

        // Set description
        environmentTemplate.description = DataTransformationUtil.safeGetString(rawEnvironmentObj, "description");

        // Resource template name is left empty
        environmentTemplate.resourceTemplateName = "";

        // Extract snapshot settings
        environmentTemplate.lockSnapshots = rawEnvironmentObj.getBoolean("lockSnapshots", false);
        environmentTemplate.requireSnapshot = rawEnvironmentObj.getBoolean("requireSnapshot", false);
        // A missing key reaches fromApiValue as an empty string, never as null.
        environmentTemplate.snapshotLockType = EnvironmentTemplate.SnapshotLockType.fromApiValue(rawEnvironmentObj.getString("snapshotLockType", ""));

        // Extract approval settings
        environmentTemplate.requireApprovals = rawEnvironmentObj.getBoolean("requireApprovals", false);
        environmentTemplate.noSelfApprovals = rawEnvironmentObj.getBoolean("noSelfApprovals", false);

        // External approval settings
        environmentTemplate.externalApprovalAgent = rawEnvironmentObj.getString("externalApprovalAgent", "");
        environmentTemplate.externalApprovalAgentPool = rawEnvironmentObj.getString("externalApprovalAgentPool", "");
        environmentTemplate.externalApprovalProcess = rawEnvironmentObj.getString("externalApprovalProcess", "");

        // Exempt processes from API: {"exemptProcessesArray": [{"id": "...", "name": "..."}, ...]}
        JsonArray exemptProcessesJson = rawEnvironmentObj.getJsonArray("exemptProcessesArray");
        // Parse the json array using generic utility
        environmentTemplate.exemptProcessesArray = DataTransformationUtil.<ExemptProcess>parseJsonArray(exemptProcessesJson, obj -> {
            // Each entry defaults id and name to empty. Only name is written out later, so id
            // lives in the model but not in the output file.
            ExemptProcess exemptProcess = new ExemptProcess();
            exemptProcess.id = obj.getString("id", "");
            exemptProcess.name = obj.getString("name", "");
            return exemptProcess;
        });

        // Extract artifact cleanup settings
        environmentTemplate.snapshotDaysToKeep = rawEnvironmentObj.getInt("snapshotDaysToKeep", 0);
        // A missing key reads as 0. The writer treats 0 and -1 alike as "use system default".
        environmentTemplate.cleanupDaysToKeep = rawEnvironmentObj.getInt("cleanupDaysToKeep", 0);
        environmentTemplate.cleanupCountToKeep = rawEnvironmentObj.getInt("cleanupCountToKeep", 0);

        // Deployment history cleanup settings
        environmentTemplate.historyCleanupDaysToKeep = rawEnvironmentObj.getInt("historyCleanupDaysToKeep", 0);
        // This flag is stored as read. The writer emits it directly rather than deriving it from
        // historyCleanupDaysToKeep.
        environmentTemplate.useSystemDefaultDays = rawEnvironmentObj.getBoolean("useSystemDefaultDays", false);

        // Default log retention settings
        environmentTemplate.logDaysToKeep = rawEnvironmentObj.getInt("logDaysToKeep", 0);
        environmentTemplate.useSystemDefaultLogDays = rawEnvironmentObj.getBoolean("useSystemDefaultLogDays", false);

        PropertyDefinitionBuilder propertyDefinitionBuilder = new PropertyDefinitionBuilder();
        JsonUtil jsonUtil = new JsonUtil();
        // propDefs is assigned only when the key exists. Otherwise it keeps whatever
        // EnvironmentTemplate sets, and that value still reaches the property serializer on write.
        if (rawEnvironmentObj.containsKey("propDefs")) {
            environmentTemplate.propDefs = propertyDefinitionBuilder
                    .build(rawEnvironmentObj, jsonUtil, "propDefs")
                    .collect(Collectors.toList());
        }

        // Extract teams
        environmentTemplate.teamMappings = DataTransformationUtil.extractTeams(rawEnvironmentObj);

        return environmentTemplate;
    }

    /**
     * Loads and strips gate data from API, resolving UUIDs to names
     * @param environmentTemplate the EnvironmentTemplate object to populate
     * @param rawGateJson raw gate JSON from API
     * @param deployServerApi Live instance of DeployServerApi object
     * @throws IOException if API calls fail
     */
    public void loadGate(EnvironmentTemplate environmentTemplate, JsonObject rawGateJson, DeployServerApi deployServerApi) throws IOException {
        // A null gate leaves environmentTemplate.gate untouched and makes no status API calls.
        if (rawGateJson != null) {

            // Two API calls build the lookup once per gate, and the whole recursive strip shares
            // it.
            Map<String, JsonObject> idToStatus = buildReverseStatusLookup(deployServerApi);

            // Strip the gate
            environmentTemplate.gate = stripGate(rawGateJson, idToStatus);


        }
    }

    /**
     * Writes EnvironmentTemplate config to JSON or YAML file
     * @param config EnvironmentTemplate object with populated data
     * @param outputFileType output file format
     * @param fileWriter BufferedWriter to write output
     */
    public void writeEnvironmentTemplateConfigToFile(EnvironmentTemplate config, String outputFileType, BufferedWriter fileWriter) throws IOException {
        // Build final JSON structure
        JsonObjectBuilder finalJsonBuilder = Json.createObjectBuilder();

        // Always include type
        finalJsonBuilder.add("type", "environmentTemplate");

        // Basic information
        finalJsonBuilder.add("name", config.name != null ? config.name : "");
        // Null string fields are written as "" so every key is always present in the output.
        finalJsonBuilder.add("applicationTemplateName", config.applicationTemplateName != null ? config.applicationTemplateName : "");
        finalJsonBuilder.add("description", config.description != null ? config.description : "");
        finalJsonBuilder.add("resourceTemplateName", config.resourceTemplateName != null ? config.resourceTemplateName : "");

        // DeploymentApprovals
        JsonObjectBuilder deploymentApprovalsBuilder = Json.createObjectBuilder();
        // Boolean.TRUE.equals turns a null setting into false instead of failing.
        deploymentApprovalsBuilder.add("requireApprovals", Boolean.TRUE.equals(config.requireApprovals));
        deploymentApprovalsBuilder.add("noSelfApprovals", Boolean.TRUE.equals(config.noSelfApprovals));
        deploymentApprovalsBuilder.add("externalApprovalAgent", config.externalApprovalAgent != null ? config.externalApprovalAgent : "");
        deploymentApprovalsBuilder.add("externalApprovalAgentPool", config.externalApprovalAgentPool != null ? config.externalApprovalAgentPool : "");
        deploymentApprovalsBuilder.add("externalApprovalProcess", config.externalApprovalProcess != null ? config.externalApprovalProcess : "");

        // exemptProcesses array
        if (config.exemptProcessesArray != null && !config.exemptProcessesArray.isEmpty()) {
            JsonArrayBuilder exemptProcessesBuilder = Json.createArrayBuilder();
            for (ExemptProcess process : config.exemptProcessesArray) {
                JsonObjectBuilder processBuilder = Json.createObjectBuilder();
                processBuilder.add("name", process.name != null ? process.name : "");
                exemptProcessesBuilder.add(processBuilder);
            }
            deploymentApprovalsBuilder.add("exemptProcesses", exemptProcessesBuilder);
        } else {
            deploymentApprovalsBuilder.add("exemptProcesses", Json.createArrayBuilder());
        }

        finalJsonBuilder.add("DeploymentApprovals", deploymentApprovalsBuilder);

        // Artifact Cleanup Settings
        // useSystemDefault when all values are 0 or -1
        boolean useSystemDefault = (config.cleanupCountToKeep == 0 || config.cleanupCountToKeep == -1) &&
                (config.cleanupDaysToKeep == 0 || config.cleanupDaysToKeep == -1) &&
                (config.snapshotDaysToKeep == 0 || config.snapshotDaysToKeep == -1);

        // The three raw numbers are written as stored. The useSystemDefault flag is true only when
        // all three are 0 or -1. For example, counts 0, -1, 0 give true, while snapshotDaysToKeep
        // 30 gives false.
        JsonObjectBuilder cleanupSettingsBuilder = Json.createObjectBuilder();
        cleanupSettingsBuilder.add("numberOfVersionsToRetain", config.cleanupCountToKeep);
        cleanupSettingsBuilder.add("daysToRetainVersions", config.cleanupDaysToKeep);
        cleanupSettingsBuilder.add("daysToRetainApplicationSnapshots", config.snapshotDaysToKeep);
        cleanupSettingsBuilder.add("useSystemDefault", useSystemDefault);
        finalJsonBuilder.add("ArtifactCleanUpSettings", cleanupSettingsBuilder);

        // Deployment History Cleanup Settings
        boolean historyUseSystemDefault = (config.historyCleanupDaysToKeep == 0 || config.historyCleanupDaysToKeep == -1);

        // useSystemDefault here comes from the stored useSystemDefaultDays flag.
        finalJsonBuilder.add("deploymentHistoryCleanup", Json.createObjectBuilder()
                .add("daysToRetainDeploymentHistory", config.historyCleanupDaysToKeep)
                .add("useSystemDefault", config.useSystemDefaultDays)
        );

        // Default Log Retention Settings
        finalJsonBuilder.add("defaultLogRetention", Json.createObjectBuilder()
                .add("logDaysToKeep", config.logDaysToKeep)
                .add("useSystemDefaultLogDays", config.useSystemDefaultLogDays)
        );

        // The properties key is always written, whatever propDefs holds.
        finalJsonBuilder.add("properties", PropertyDefinitionToUserJsonConvertor.serializePropertyDefinitions(config.propDefs));
        // Add lockSnapshots and requireSnapshot - always present as boolean
        finalJsonBuilder.add("lockSnapshots", Boolean.TRUE.equals(config.lockSnapshots));
        finalJsonBuilder.add("requireSnapshot", Boolean.TRUE.equals(config.requireSnapshot));

        // Add snapshotlocktype, empty when not set
        finalJsonBuilder.add("snapshotlocktype", config.snapshotLockType != null ? config.snapshotLockType.getDisplayName() : "");

        // Teams mapping
        if (config.teamMappings != null && !config.teamMappings.isEmpty()) {
            // The "teams" key is added only if at least one non-empty label survives. For example,
            // labels null and "" produce no "teams" key at all.
            JsonArrayBuilder teamsArrayBuilder = Json.createArrayBuilder();
            for (Team team : config.teamMappings) {
                String teamLabel = team.getTeamLabel();
                if (teamLabel != null && !teamLabel.isEmpty()) {
                    teamsArrayBuilder.add(teamLabel);
                }
            }
            JsonArray teamsArray = teamsArrayBuilder.build();
            if (!teamsArray.isEmpty()) {
                finalJsonBuilder.add("teams", teamsArray);
            }
        }

        // Add gate if present
        if (config.gate != null) {
            // The gate was already stripped in loadGate and is embedded unchanged.
            finalJsonBuilder.add("gate", config.gate);
        }

        // Build the JSON for config
        JsonObject finalJson = finalJsonBuilder.build();

        // Write to file in specified format
        FileTypeConverter.writeJsonOrYaml(finalJson, fileWriter, outputFileType);

    }

    /**
     * Builds a reverse lookup map from UUID to status object {type, name}
     */
    private Map<String, JsonObject> buildReverseStatusLookup(DeployServerApi deployServerApi) throws IOException {
        // Snapshot statuses are processed after version statuses, so a snapshot with the same id
        // replaces the version entry.
        Map<String, JsonObject> lookup = new HashMap<>();

        // Fetch version and snapshot statuses
        JsonArray versionStatuses = deployServerApi.getVersionStatuses();
        JsonArray snapshotStatuses = deployServerApi.getSnapshotStatuses();

        // Process version statuses
        for (JsonValue statusVal : versionStatuses) {
            if (statusVal.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonObject status = (JsonObject) statusVal;
                // Non-object entries and entries without a non-empty id are skipped.
                // getString("name") has no default, so a status object missing its name throws.
                String id = status.getString("id", "");
                if (!id.isEmpty()) {
                    JsonObject statusObj = Json.createObjectBuilder()
                            .add("type", "VERSION")
                            .add("name", status.getString("name"))
                            .build();
                    lookup.put(id, statusObj);
                }
            }
        }


        // Process snapshot statuses
        for (JsonValue statusVal : snapshotStatuses) {
            if (statusVal.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonObject status = (JsonObject) statusVal;
                String id = status.getString("id", "");
                if (!id.isEmpty()) {
                    JsonObject statusObj = Json.createObjectBuilder()
                            .add("type", "SNAPSHOT")
                            .add("name", status.getString("name"))
                            .build();
                    lookup.put(id, statusObj);
                }
            }
        }

        return lookup;
    }

    /**
     * Strips gate JSON by removing UUIDs and resolving them to status objects
     */
private JsonObject stripGate(JsonObject gateJson, Map<String, JsonObject> idToStatus) {
    // Only OR, AND and NOT keys are copied. Any other top-level key of the gate is dropped from
    // the result.
    JsonObjectBuilder strippedBuilder = Json.createObjectBuilder();
    
    // Process operators
    for (String key : gateJson.keySet()) {
        if (key.equals("OR") || key.equals("AND") || key.equals("NOT")) {
            // javax.json throws ClassCastException here if an operator's value is not an array.
            JsonArray arr = gateJson.getJsonArray(key);
            JsonArrayBuilder strippedArrayBuilder = Json.createArrayBuilder();
            
            // Objects and strings are handled. Numbers, booleans and JSON null items are silently
            // dropped.
            for (JsonValue item : arr) {
                if (item.getValueType() == JsonValue.ValueType.OBJECT) {
                    JsonObject subObj = (JsonObject) item;
                    
                    // A leaf keeps only type and name, with missing ones written as ""; every
                    // other field is discarded.
                    if (isGateLeafNode(subObj)) {
                        // Leaf node: convert to status object
                        JsonObject statusObj = Json.createObjectBuilder()
                                .add("type", subObj.getString("type", ""))
                                .add("name", subObj.getString("name", ""))
                                .build();
                        strippedArrayBuilder.add(statusObj);
                    } else {
                        // Recursively strip nested operators
                        strippedArrayBuilder.add(stripGate(subObj, idToStatus));
                    }
                } else if (item.getValueType() == JsonValue.ValueType.STRING) {
                    // Resolve UUID to status object
                    String uuid = ((JsonString) item).getString();
                    // A UUID missing from the lookup is dropped, so an operator can end up with an
                    // empty array.
                    JsonObject statusObj = idToStatus.get(uuid);
                    if (statusObj != null) {
                        strippedArrayBuilder.add(statusObj);
                    }

                }
            }
            strippedBuilder.add(key, strippedArrayBuilder);
        }
    }
    
    return strippedBuilder.build();
}

/**
 * Checks if a JsonObject is a gate leaf node (type/name format, no operators)
 */
private boolean isGateLeafNode(JsonObject obj) {
    // Leaf node has type and name, but no operators
    return obj.containsKey("type") && obj.containsKey("name") 
            && !obj.containsKey("OR") && !obj.containsKey("AND") && !obj.containsKey("NOT");
}

}
