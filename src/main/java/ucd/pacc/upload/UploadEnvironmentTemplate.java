package ucd.pacc.upload;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import ucd.pacc.download.PropertyDefinitionBuilder;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.model.Team;
import ucd.pacc.model.config.EnvironmentTemplate;
import ucd.pacc.model.config.ExemptProcess;
import ucd.pacc.util.DataTransformationUtil;
import ucd.pacc.util.JsonUtil;

/**
 * Handles environment template-specific upload operations.
 * Provides payload building for environment templates.
 */
public class UploadEnvironmentTemplate {

    /**
     * Loads environment template data from a parsed JSON configuration file.
     *
     * @param raw the JSON configuration file contents as a JsonObject
     * @return EnvironmentTemplate instance
     */
    public EnvironmentTemplate loadEnvironmentTemplateData(JsonObject raw) {
        // The defaulted getters also return the default when a key holds another type, so "name":
        // 5 loads as "". A missing name is not rejected here; validateForUpload does that.
        EnvironmentTemplate template = new EnvironmentTemplate(
                raw.getString("name", ""),
                raw.getString("applicationTemplateName", "")
        );
        
        template.description = raw.getString("description", "");
        template.resourceTemplateName = raw.getString("resourceTemplateName", "");
        template.lockSnapshots = raw.getBoolean("lockSnapshots", false);
        template.requireSnapshot = raw.getBoolean("requireSnapshot", false);
        
        // Parse snapshot lock type
        template.snapshotLockType = resolveSnapshotLockType(raw);
        
        // Parse approval settings (nested structure)
        if (raw.containsKey("DeploymentApprovals") && !raw.isNull("DeploymentApprovals")) {
            JsonObject approvals = raw.getJsonObject("DeploymentApprovals");
            template.requireApprovals = approvals.getBoolean("requireApprovals", false);
            template.noSelfApprovals = approvals.getBoolean("noSelfApprovals", false);
            template.externalApprovalAgent = approvals.getString("externalApprovalAgent", "");
            template.externalApprovalAgentPool = approvals.getString("externalApprovalAgentPool", "");
            template.externalApprovalProcess = approvals.getString("externalApprovalProcess", "");
            
            // Parse exempt processes
            if (approvals.containsKey("exemptProcesses") && !approvals.isNull("exemptProcesses")) {
                JsonArray exemptArray = approvals.getJsonArray("exemptProcesses");
                for (JsonValue val : exemptArray) {
                    if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                        JsonObject obj = (JsonObject) val;
                        ExemptProcess ep = new ExemptProcess();
                        ep.name = obj.getString("name", "");
                        ep.id = obj.getString("id", ""); // May be empty
                        template.exemptProcessesArray.add(ep);
                    }
                }
            }
        } else {
            // Fallback to flat structure
            template.requireApprovals = raw.getBoolean("requireApprovals", false);
            template.noSelfApprovals = raw.getBoolean("noSelfApprovals", false);
            template.externalApprovalAgent = raw.getString("externalApprovalAgent", "");
            template.externalApprovalAgentPool = raw.getString("externalApprovalAgentPool", "");
            template.externalApprovalProcess = raw.getString("externalApprovalProcess", "");
        }
        
        // Parse cleanup settings (nested structure)
        if (raw.containsKey("ArtifactCleanUpSettings") && !raw.isNull("ArtifactCleanUpSettings")) {
            JsonObject cleanup = raw.getJsonObject("ArtifactCleanUpSettings");
            // getInt truncates non-integral numbers, so 30.9 loads as 30. Absent values load as 0.
            template.cleanupCountToKeep = cleanup.getInt("numberOfVersionsToRetain", 0);
            template.cleanupDaysToKeep = cleanup.getInt("daysToRetainVersions", 0);
            template.snapshotDaysToKeep = cleanup.getInt("daysToRetainApplicationSnapshots", 0);
        } else {
            template.cleanupCountToKeep = raw.getInt("cleanupCountToKeep", 0);
            template.cleanupDaysToKeep = raw.getInt("cleanupDaysToKeep", 0);
            template.snapshotDaysToKeep = raw.getInt("snapshotDaysToKeep", 0);
        }
        
        // Parse deployment history cleanup (nested structure)
        if (raw.containsKey("deploymentHistoryCleanup") && !raw.isNull("deploymentHistoryCleanup")) {
            JsonObject history = raw.getJsonObject("deploymentHistoryCleanup");
            template.historyCleanupDaysToKeep = history.getInt("daysToRetainDeploymentHistory", 0);
            template.useSystemDefaultDays = history.getBoolean("useSystemDefault", false);
        } else {
            // Fallback to flat structure
            template.historyCleanupDaysToKeep = raw.getInt("historyCleanupDaysToKeep", 0);
            template.useSystemDefaultDays = raw.getBoolean("useSystemDefaultDays", false);
        }
        
        // Parse log retention settings (nested structure)
        if (raw.containsKey("defaultLogRetention") && !raw.isNull("defaultLogRetention")) {
            JsonObject logRetention = raw.getJsonObject("defaultLogRetention");
            template.logDaysToKeep = logRetention.getInt("logDaysToKeep", 0);
            template.useSystemDefaultLogDays = logRetention.getBoolean("useSystemDefaultLogDays", false);
        } else {
            // Fallback to flat structure
            template.logDaysToKeep = raw.getInt("logDaysToKeep", 0);
            template.useSystemDefaultLogDays = raw.getBoolean("useSystemDefaultLogDays", false);
        }
        
        // Parse properties using PropertyDefinitionBuilder
        PropertyDefinitionBuilder propertyDefinitionBuilder = new PropertyDefinitionBuilder();
        JsonUtil jsonUtil = new JsonUtil();
        // When "properties" is absent or null, propDefs is not assigned here.
        if (raw.containsKey("properties") && !raw.isNull("properties")) {
            template.propDefs = propertyDefinitionBuilder.build(raw, jsonUtil, "properties")
                    .collect(Collectors.toList());
        }
        
        // Extract team mappings from raw JSON
        template.teamMappings = DataTransformationUtil.extractTeams(raw);
        
        // Extract gate section from raw JSON (statuses can be resolved via resolveGate)
        if (raw.containsKey("gate") && !raw.isNull("gate")) {
            // The gate is stored with human-readable names; they become ids only through
            // resolveGate.
            template.gate = raw.getJsonObject("gate");
        }
        
        return template;
    }

    /**
     * Builds the API payload for environment template creation/update.
     *
     * @param template            the environment template to build payload for
     * @param applicationTemplateId the GUID of the application template
     * @param resourceTemplateId  the GUID of the resource template (optional)
     * @return JsonObject containing the environment template payload for the API
     */
    public JsonObject buildPayload(EnvironmentTemplate template,
                                   String applicationTemplateId,
                                   String resourceTemplateId) {
        // JsonObjectBuilder.add throws NullPointerException on a null value, so name must be
        // non-null; validateForUpload checks this. Other nullable strings are sent as "" or
        // omitted.
        JsonObjectBuilder root = Json.createObjectBuilder();

        // Basic fields
        root.add("name", template.name);
        root.add("description", template.description != null ? template.description : "");
        root.add("applicationTemplateId", applicationTemplateId != null ? applicationTemplateId : "");

        // Resource template is sent by name
        if (template.resourceTemplateName != null && !template.resourceTemplateName.isEmpty()) {
            // The resource template is sent by name, not by the resourceTemplateId argument. An
            // empty name leaves the key out.
            root.add("resourceTemplate", template.resourceTemplateName);
        }

        // Snapshot settings
        root.add("lockSnapshots", Boolean.TRUE.equals(template.lockSnapshots));
        // Boolean.TRUE.equals maps null and false alike to false.
        root.add("requireSnapshot", Boolean.TRUE.equals(template.requireSnapshot));
        // Snapshot lock type — only send if explicitly specified (not SYSTEM_DEFAULT)
        if (template.snapshotLockType != null && template.snapshotLockType != EnvironmentTemplate.SnapshotLockType.SYSTEM_DEFAULT) {
            // SYSTEM_DEFAULT and null both leave the key out of the payload.
            root.add("snapshotLockType", template.snapshotLockType.getApiValue());
        }

        // Approval settings - always send with defaults when not specified
        root.add("requireApprovals", Boolean.TRUE.equals(template.requireApprovals));
        root.add("noSelfApprovals", Boolean.TRUE.equals(template.noSelfApprovals));

        // The three external approval fields are omitted when null or empty, rather than sent as
        // "".
        if (template.externalApprovalAgent != null && !template.externalApprovalAgent.isEmpty()) {
            root.add("externalApprovalAgent", template.externalApprovalAgent);
        }
        if (template.externalApprovalAgentPool != null && !template.externalApprovalAgentPool.isEmpty()) {
            root.add("externalApprovalAgentPool", template.externalApprovalAgentPool);
        }
        if (template.externalApprovalProcess != null && !template.externalApprovalProcess.isEmpty()) {
            root.add("externalApprovalProcess", template.externalApprovalProcess);
        }

        // Cleanup settings - always send
        root.add("cleanupCountToKeep", template.cleanupCountToKeep);
        // Counts are sent as loaded, so values absent from the source JSON go out as 0.
        root.add("cleanupDaysToKeep", template.cleanupDaysToKeep);
        root.add("snapshotDaysToKeep", template.snapshotDaysToKeep);
        root.add("historyCleanupDaysToKeep", template.historyCleanupDaysToKeep);
        root.add("useSystemDefaultDays", Boolean.TRUE.equals(template.useSystemDefaultDays));

        // Log retention settings
        root.add("logDaysToKeep", template.logDaysToKeep);
        root.add("useSystemDefaultLogDays", template.useSystemDefaultLogDays);
        // Team mappings
        if (template.teamMappings != null && !template.teamMappings.isEmpty()) {
            // A null or empty list omits the key. If every team is skipped, an empty array is
            // still sent. Only teamLabel is sent, never a team id.
            JsonArrayBuilder teamsArray = Json.createArrayBuilder();
            for (Team team : template.teamMappings) {
                // Skip teams with null or empty labels
                if (team.getTeamLabel() != null && !team.getTeamLabel().isEmpty()) {
                    JsonObjectBuilder teamObj = Json.createObjectBuilder();
                    teamObj.add("teamLabel", team.getTeamLabel());
                    teamsArray.add(teamObj);
                }
            }
            root.add("teamMappings", teamsArray);
        }

        return root.build();
    }

    /**
     * Validates if an environment template can be uploaded.
     *
     * @param template the environment template to validate
     * @throws IllegalArgumentException if the template is invalid for upload
     */
    public void validateForUpload(EnvironmentTemplate template) {
        if (template == null) {
            throw new IllegalArgumentException("Environment template configuration payload is empty. Cannot proceed with upload.");
        }
        
        // trim() rejects whitespace-only values, but the payload sends names untrimmed.
        if (template.name == null || template.name.trim().isEmpty()) {
            throw new IllegalArgumentException("Environment template name is required. Please provide a valid 'name' field in the JSON configuration.");
        }
        
        if (template.applicationTemplateName == null || template.applicationTemplateName.trim().isEmpty()) {
            throw new IllegalArgumentException("Application template name is required for environment template upload. Please provide a valid 'applicationTemplateName' field in the JSON configuration.");
        }
        
        // A resource template name is required here, even though buildPayload omits the key when
        // it is empty.
        if (template.resourceTemplateName == null || template.resourceTemplateName.trim().isEmpty()) {
            throw new IllegalArgumentException("Resource template name is required for environment template upload. Please provide a valid 'resourceTemplateName' field in the JSON configuration.");
        }
    }

    /**
     * Resolves the gate section from human-readable names to server UUIDs.
     *
     * @param gate   the gate JSON with human-readable status names
     * @param api    DeployServerApi to query version/snapshot statuses
     * @return gate JSON with UUIDs resolved
     * @throws IOException if API calls fail or a status cannot be resolved
     */
    public JsonObject resolveGate(JsonObject gate, DeployServerApi api) throws IOException {
        Map<String, String> statusLookup = buildStatusLookup(api);
        return resolveGateNode(gate, statusLookup);
    }

    /**
     * Lookup keys are "type:name"; for example, type "A" and name "B" give "A:B". Missing fields
     * become empty strings, so a status with neither maps to ":". Both status lists are fetched
     * again on every resolveGate call.
     */
    private Map<String, String> buildStatusLookup(DeployServerApi api) throws IOException {
        Map<String, String> lookup = new HashMap<>();
        JsonArray versionStatuses = api.getVersionStatuses();
        JsonArray snapshotStatuses = api.getSnapshotStatuses();
        for (JsonValue val : versionStatuses) {
            if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonObject s = (JsonObject) val;
                String key = s.getString("type", "") + ":" + s.getString("name", "");
                // The "id" read has no default, so a status object without a string "id" makes the
                // whole lookup throw.
                lookup.put(key, s.getString("id"));
            }
        }
        // Snapshot statuses are put after version statuses, so when both share a "type:name" key,
        // the snapshot id wins.
        for (JsonValue val : snapshotStatuses) {
            if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonObject s = (JsonObject) val;
                String key = s.getString("type", "") + ":" + s.getString("name", "");
                lookup.put(key, s.getString("id"));
            }
        }
        return lookup;
    }

    /**
     * Recursively resolves gate nodes. A "leaf" node has {type, name} fields.
     * Logical nodes have OR/AND/NOT arrays containing further nodes.
     */
    private JsonObject resolveGateNode(JsonObject node, Map<String, String> lookup) throws IOException {
        // Only OR, AND and NOT keys are copied, at every level. Any other key is dropped,
        // including type and name on the top-level gate, so a bare leaf passed as the gate yields
        // an empty object. Keys come out in node.keySet() order.
        JsonObjectBuilder builder = Json.createObjectBuilder();

        for (String key : node.keySet()) {
            if ("OR".equals(key) || "AND".equals(key) || "NOT".equals(key)) {
                // getJsonArray casts, so a logical key holding a non-array value throws
                // ClassCastException.
                JsonArray items = node.getJsonArray(key);
                JsonArrayBuilder arr = Json.createArrayBuilder();
                for (JsonValue item : items) {
                    if (item.getValueType() == JsonValue.ValueType.OBJECT) {
                        JsonObject itemObj = (JsonObject) item;
                        if (isGateLeafNode(itemObj)) {
                            // Leaf node with type+name — resolve to UUID
                            String type = itemObj.getString("type", "");
                            String name = itemObj.getString("name", "");
                            String statusKey = type + ":" + name;
                            String uuid = lookup.get(statusKey);
                            // One unknown status aborts the whole resolution, so no partially
                            // resolved gate is ever returned.
                            if (uuid == null) {
                                throw new IOException("Could not resolve " + type
                                        + " status '" + name + "'. Ensure the status exists on the server.");
                            }
                            // A resolved leaf goes into the array as a bare UUID string, not as an
                            // object.
                            arr.add(uuid);
                        } else {
                            // Nested logical node — recurse
                            arr.add(resolveGateNode(itemObj, lookup));
                        }
                    }
                    // Non-object items are not carried over
                }
                builder.add(key, arr);
            }
        }

        return builder.build();
    }

    /**
     * An object that has type and name plus any of OR, AND or NOT is treated as a logical node. It
     * is recursed into and its type and name are dropped.
     */
    private boolean isGateLeafNode(JsonObject node) {
        return node.containsKey("type") && node.containsKey("name")
                && !node.containsKey("OR") && !node.containsKey("AND") && !node.containsKey("NOT");
    }

    private EnvironmentTemplate.SnapshotLockType resolveSnapshotLockType(JsonObject raw) {
        // Only the all-lowercase key "snapshotlocktype" is read. JSON keys are case-sensitive, so
        // "snapshotLockType" is not seen. A missing or non-string value gives SYSTEM_DEFAULT.
        String value = raw.getString("snapshotlocktype", "");
        if (value.isEmpty()) return EnvironmentTemplate.SnapshotLockType.SYSTEM_DEFAULT;
        // Match on display name or API value
        for (EnvironmentTemplate.SnapshotLockType type : EnvironmentTemplate.SnapshotLockType.values()) {
            // Matching is case-insensitive against either the display name or the API value. The
            // first constant in declaration order that matches wins.
            if (type.getDisplayName().equalsIgnoreCase(value) || type.getApiValue().equalsIgnoreCase(value)) {
                return type;
            }
        }
        // A value matching no constant is passed to fromApiValue unchanged.
        return EnvironmentTemplate.SnapshotLockType.fromApiValue(value);
    }
}
