/*
 * Turns an environment description in JSON into an Environment object, checks it, and writes it
 * back out as the JSON body for the deployment server. It also rewrites gate conditions from
 * status names to server status IDs. loadEnvironmentData fills the object through the populate
 * helpers in a fixed order, and validateForUpload then requires a non-blank name and
 * applicationName. buildPayload reads the same fields through the add helpers, turning nulls into
 * empty strings or false and leaving out empty optional sections. resolveGate works on its own: it
 * fetches version and snapshot statuses once, builds a type:name to ID map, and walks the
 * OR/AND/NOT tree against it. The class has no fields, so calls share nothing between
 * environments.
 */
package ucd.pacc.upload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

import ucd.pacc.http.DeployServerApi;
import ucd.pacc.model.Team;
import ucd.pacc.model.config.DeploymentTrigger;
import ucd.pacc.model.config.Environment;
import ucd.pacc.model.config.ExemptProcess;
import ucd.pacc.model.config.Property;
import ucd.pacc.util.DataTransformationUtil;
import ucd.pacc.util.NamedEntityExtractor;

/**
 * Handles the transformation of environment JSON data into structured objects,
 * prepares it for deployment to the target server system, and resolves gate
 * conditions by looking up status IDs from the remote server.
 */
public class UploadEnvironment {

    /**
     * Converts raw JSON that describes an environment into structured data
     * which the deployment server can store.
     */
    public Environment loadEnvironmentData(JsonObject raw) {
        // A null payload is rejected before any Environment is created, so a null input never
        // yields a partly built object.
        if (raw == null) {
            String errorMsg = "Environment JSON payload is null. Please provide a valid JSON configuration.";
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        // Only the helpers below assign fields, so any field whose JSON section is absent keeps
        // whatever value Environment itself starts with.
        Environment environment = new Environment();
        
        // The helpers run in a fixed order and any failure aborts the whole load, so the caller
        // gets either a fully populated Environment or an exception.
        try {
            // Extract basic string fields
            populateBasicFields(environment, raw);
            
            // Extract cleanup settings
            populateCleanupSettings(environment, raw);
            
            // Extract approval settings
            populateApprovalSettings(environment, raw);
            
            // Extract external approval settings
            populateExternalApproval(environment, raw);
            
            // Extract complex collections
            populateCollections(environment, raw);
            
            return environment;
        } catch (ClassCastException e) {
            // Catches ClassCastException from getJsonObject or getJsonArray in sections that have
            // no handler of their own, such as a non-object 'gate' or a non-array
            // 'deploymentTriggers'.
            String errorMsg = "Invalid data type in environment JSON. Expected correct field types. Error: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        } catch (Exception e) {
            // This also catches the IllegalArgumentException the helpers throw, so their messages
            // reach the caller prefixed with this text. Each such message is printed to standard
            // error twice, once by the helper and once here.
            String errorMsg = "Failed to parse environment JSON structure: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }

    /**
     * Meant to run after loadEnvironmentData. Because the loader turns missing strings into empty
     * ones, an absent name or applicationName is caught only here, and no other field is checked.
     */
    public void validateForUpload(Environment environment) {
        if (environment == null) {
            String errorMsg = "Environment configuration payload is empty. Cannot proceed with upload.";
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        // trim() makes a whitespace-only name such as "  " fail the same way as a missing one.
        if (environment.name == null || environment.name.trim().isEmpty()) {
            String errorMsg = "Missing required field: 'name' for environment. " +
                    "Please ensure the JSON contains a non-empty 'name' field.";
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        // The message names the environment, which the previous check guarantees is non-blank at
        // this point.
        if (environment.applicationName == null || environment.applicationName.trim().isEmpty()) {
            String errorMsg = "Missing required field: 'applicationName' for environment '" + environment.name + "'. " +
                    "Please ensure the JSON contains a non-empty 'applicationName' field.";
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
    }

    /**
     * Performs no validation of its own. Each helper writes one section, and null fields become
     * empty strings or false, or are left out, so even a blank Environment yields a well-formed
     * JSON object.
     */
    public JsonObject buildPayload(Environment environment) {
        JsonObjectBuilder root = Json.createObjectBuilder();
        
        addBasicFields(root, environment);
        addCleanupSettings(root, environment);
        addApprovalSettings(root, environment);
        addExternalApproval(root, environment);
        addCollectionSections(root, environment);
        
        return root.build();
    }
    
    // Populate basic string fields from JSON
    private void populateBasicFields(Environment environment, JsonObject raw) {
        try {
            // getString with a default returns the default both when the key is missing and when
            // its value is not a JSON string. So {"name": 5} gives an empty name rather than an
            // exception, and validateForUpload rejects it later.
            environment.name = raw.getString("name", "");
            environment.applicationName = raw.getString("applicationName", "");
            environment.applicationId = raw.getString("applicationId", "");
            environment.description = raw.getString("description", "");
        } catch (ClassCastException e) {
            String errorMsg = "Invalid data type for basic fields (name, applicationName, applicationId, or description). " +
                    "Expected string values. Error: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }
    
    // Extract cleanup-related numeric and boolean fields
    private void populateCleanupSettings(Environment environment, JsonObject raw) {
        // Each section is read only when it is present and non-null; otherwise the Environment's
        // existing cleanup values are left untouched.
        try {
            // Extract environment-specific artifact cleanup settings
            if (raw.containsKey("ArtifactCleanUpSettings") && !raw.isNull("ArtifactCleanUpSettings")) {
                // getJsonObject throws ClassCastException if the section is not an object, for
                // example an array, and the catch below turns that into an
                // IllegalArgumentException.
                JsonObject cleanupSettings = raw.getJsonObject("ArtifactCleanUpSettings");
                // getInt falls back to 0 when a key is missing or not a number, so 0 counts as
                // "not set" alongside -1. useSystemDefaultDays is true only when all three values
                // are 0 or -1. {"numberOfVersionsToRetain": 5} gives 5, 0, 0 and so false, while
                // an empty object gives 0, 0, 0 and so true.
                environment.cleanupCountToKeep = cleanupSettings.getInt("numberOfVersionsToRetain", 0);
                environment.cleanupDaysToKeep = cleanupSettings.getInt("daysToRetainVersions", 0);
                environment.snapshotDaysToKeep = cleanupSettings.getInt("daysToRetainApplicationSnapshots", 0);
                
                // Determine useSystemDefaultDays based on whether values are set
                environment.useSystemDefaultDays = (environment.cleanupCountToKeep == 0 || environment.cleanupCountToKeep == -1) &&
                                                   (environment.cleanupDaysToKeep == 0 || environment.cleanupDaysToKeep == -1) &&
                                                   (environment.snapshotDaysToKeep == 0 || environment.snapshotDaysToKeep == -1);
            }
            
            // Extract environment-specific deployment history cleanup settings
            if (raw.containsKey("deploymentHistoryCleanup") && !raw.isNull("deploymentHistoryCleanup")) {
                JsonObject historyCleanup = raw.getJsonObject("deploymentHistoryCleanup");
                // History cleanup follows the same rule: a missing key or a value of 0 or -1 sets
                // inheritSystemCleanup to true, while 30 sets it to false.
                environment.historyCleanupDaysToKeep = historyCleanup.getInt("daysToRetainDeploymentHistory", 0);
                
                // Determine inheritSystemCleanup based on whether the value is set
                environment.inheritSystemCleanup = (environment.historyCleanupDaysToKeep == 0 || environment.historyCleanupDaysToKeep == -1);
            }
        } catch (ClassCastException e) {
            String errorMsg = "Invalid data type for cleanup settings. " +
                    "Expected integer values for count/days fields and boolean values for flags. Error: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }
    
    // Extract approval requirement flags
    private void populateApprovalSettings(Environment environment, JsonObject raw) {
        try {
            // getBoolean with a default returns false when the key is missing or holds anything
            // other than JSON true or false, including the string "true".
            environment.requireApprovals = raw.getBoolean("requireApprovals", false);
            environment.noSelfApprovals = raw.getBoolean("noSelfApprovals", false);
            environment.lockSnapshots = raw.getBoolean("lockSnapshots", false);
            environment.requireSnapshot = raw.getBoolean("requireSnapshot", false);
        } catch (ClassCastException e) {
            String errorMsg = "Invalid data type for approval settings. " +
                    "Expected boolean values for requireApprovals, noSelfApprovals, lockSnapshots, and requireSnapshot. Error: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }
    
    // Extract external approval configuration
    private void populateExternalApproval(Environment environment, JsonObject raw) {
        // There is no try block here: getString with a default does not throw on a wrong type, so
        // a missing or non-string value simply becomes an empty string.
        environment.externalApprovalAgent = raw.getString("externalApprovalAgent", "");
        environment.externalApprovalAgentPool = raw.getString("externalApprovalAgentPool", "");
        environment.externalApprovalProcess = raw.getString("externalApprovalProcess", "");
    }
    
    // Extract complex collections (exempt processes, team mappings, properties, gate, triggers, base resources)
    private void populateCollections(Environment environment, JsonObject raw) {
        // Parse exemptProcessesArray from JSON
        if (raw.containsKey("exemptProcessesArray") && !raw.isNull("exemptProcessesArray")) {
            try {
                // getJsonArray throws ClassCastException if the value is not an array, which the
                // first catch below reports.
                JsonArray exemptArray = raw.getJsonArray("exemptProcessesArray");
                // A present array always replaces the list, so an array with no usable entries
                // leaves an empty list rather than any earlier value.
                environment.exemptProcessesArray = new ArrayList<>();
                
                for (JsonValue value : exemptArray) {
                    ExemptProcess process = new ExemptProcess();
                    // Support both object format {"id": "...", "name": "..."} and string format
                    if (value.getValueType() == JsonValue.ValueType.OBJECT) {
                        // Object entries supply both id and name. Elements that are neither
                        // objects nor strings leave the new ExemptProcess as constructed, and the
                        // filter below decides whether it is kept.
                        JsonObject processObj = (JsonObject) value;
                        process.id = processObj.getString("id", "");
                        process.name = processObj.getString("name", "");
                    } else if (value.getValueType() == JsonValue.ValueType.STRING) {
                        // Plain string names carry no ID
                        process.name = ((JsonString) value).getString();
                        // Plain string entries get an empty id, which addExemptProcesses later
                        // omits from the JSON.
                        process.id = "";
                    }
                    
                    // && binds tighter than ||, so an entry is kept when either its name or its id
                    // is non-blank. {"id": "42"} is kept, while "" and {"name": " "} are dropped.
                    if (process.name != null && !process.name.trim().isEmpty()
                            || process.id != null && !process.id.trim().isEmpty()) {
                        environment.exemptProcessesArray.add(process);
                    }
                }
            } catch (ClassCastException e) {
                String errorMsg = "Invalid structure for 'exemptProcessesArray'. " +
                        "Expected an array of objects with 'name' field (and optional 'id' field). Error: " + e.getMessage();
                System.err.println(errorMsg);
                throw new IllegalArgumentException(errorMsg, e);
            } catch (Exception e) {
                // Any other exception is wrapped with the section name, so the message shows which
                // part of the JSON failed.
                String errorMsg = "Failed to parse 'exemptProcessesArray': " + e.getMessage();
                System.err.println(errorMsg);
                throw new IllegalArgumentException(errorMsg, e);
            }
        }
        
        // Parse team mappings
        try {
            // Team parsing is left to DataTransformationUtil.extractTeams, which receives the
            // whole raw object rather than a single key. Any exception it throws is wrapped here.
            environment.teamMappings = DataTransformationUtil.extractTeams(raw);
        } catch (Exception e) {
            String errorMsg = "Failed to parse team mappings. Expected 'teamMappings' array or 'teams' string. Error: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
        
        // Parse environment properties
        if (raw.containsKey("environment-properties") && !raw.isNull("environment-properties")) {
            try {
                // The data is read from the hyphenated key 'environment-properties', while
                // buildPayload writes the same data under 'environmentProperties'.
                JsonObject envPropsObj = raw.getJsonObject("environment-properties");
                environment.environmentProperties = DataTransformationUtil.extractPropertiesFromObject(envPropsObj);
            } catch (ClassCastException e) {
                String errorMsg = "Invalid structure for 'environment-properties'. " +
                        "Expected a JSON object with property definitions. Error: " + e.getMessage();
                System.err.println(errorMsg);
                throw new IllegalArgumentException(errorMsg, e);
            } catch (Exception e) {
                String errorMsg = "Failed to parse 'environment-properties': " + e.getMessage();
                System.err.println(errorMsg);
                throw new IllegalArgumentException(errorMsg, e);
            }
        }
        
        // Keep gate conditions as raw JSON
        if (raw.containsKey("gate") && !raw.isNull("gate")) {
            // The gate is stored unparsed and unchecked. A non-object value makes getJsonObject
            // throw ClassCastException, which loadEnvironmentData reports as an invalid data type.
            environment.gate = raw.getJsonObject("gate");
        }
        
        // Parse deployment triggers
        if (raw.containsKey("deploymentTriggers") && !raw.isNull("deploymentTriggers")) {
            // There is no try block here, so a non-array value sends ClassCastException up to
            // loadEnvironmentData's handler.
            JsonArray triggersArray = raw.getJsonArray("deploymentTriggers");
            environment.deploymentTriggers = new ArrayList<>();
            
            for (JsonValue value : triggersArray) {
                // Non-object elements such as strings or numbers are skipped without error, unlike
                // in baseResources where they abort the load.
                if (value.getValueType() != JsonValue.ValueType.OBJECT) {
                    continue;
                }
                
                JsonObject triggerObj = (JsonObject) value;
                DeploymentTrigger trigger = new DeploymentTrigger();
                // getString with a default never returns null, so the isEmpty checks below cannot
                // throw. A trigger is kept when at least one of its three fields is non-empty.
                trigger.component = triggerObj.getString("component", "");
                trigger.applicationProcess = triggerObj.getString("applicationProcess", "");
                trigger.executingUser = triggerObj.getString("executingUser", "");
                
                // Only add non-empty triggers
                if (!trigger.component.isEmpty() || !trigger.applicationProcess.isEmpty() || !trigger.executingUser.isEmpty()) {
                    environment.deploymentTriggers.add(trigger);
                }
            }
        }
        
        // Parse baseResources array from JSON (supports both string format ["name1", "name2"] and object format [{"name": "..."}, ...])
        if (raw.containsKey("baseResources") && !raw.isNull("baseResources")) {
            try {
                JsonArray baseResourcesArray = raw.getJsonArray("baseResources");
                environment.baseResources = new ArrayList<>();
                
                // An index loop is used so that the error message can report the position of a bad
                // element.
                for (int i = 0; i < baseResourcesArray.size(); i++) {
                    JsonValue value = baseResourcesArray.get(i);
                    
                    if (value.getValueType() == JsonValue.ValueType.STRING) {
                        // String format
                        String resourceName = ((JsonString) value).getString();
                        // Empty names are dropped, but whitespace-only names are kept, unlike the
                        // trimmed check used for exempt processes.
                        if (!resourceName.isEmpty()) {
                            environment.baseResources.add(resourceName);
                        }
                    } else if (value.getValueType() == JsonValue.ValueType.OBJECT) {
                        // Object format with "name" field
                        JsonObject resourceObj = (JsonObject) value;
                        // An object without a string 'name' yields "" and is dropped rather than
                        // rejected.
                        String resourceName = resourceObj.getString("name", "");
                        if (!resourceName.isEmpty()) {
                            environment.baseResources.add(resourceName);
                        }
                    } else {
                        // Numbers, booleans, nulls and nested arrays abort the load. For ["web",
                        // {"name": "db"}, 7], the first two names are added and then index 2
                        // throws.
                        String errorMsg = "Invalid element type in 'baseResources' array at index " + i + ". " +
                                "Expected string or object with 'name' field, but got: " + value.getValueType();
                        System.err.println(errorMsg);
                        throw new IllegalArgumentException(errorMsg);
                    }
                }
            } catch (ClassCastException e) {
                // A 'baseResources' value that is not an array lands here through getJsonArray.
                String errorMsg = "Invalid structure for 'baseResources'. " +
                        "Expected an array of strings or objects with 'name' field. Error: " + e.getMessage();
                System.err.println(errorMsg);
                throw new IllegalArgumentException(errorMsg, e);
            } catch (IllegalArgumentException e) {
                // Re-throw our custom validation errors
                throw e;
            } catch (Exception e) {
                // The IllegalArgumentException catch just above rethrows unchanged, so the index
                // message is not wrapped again at this level; only other exceptions reach this
                // catch.
                String errorMsg = "Failed to parse 'baseResources': " + e.getMessage();
                System.err.println(errorMsg);
                throw new IllegalArgumentException(errorMsg, e);
            }
        }
    }
    
    // Serialize basic environment fields
    private void addBasicFields(JsonObjectBuilder root, Environment environment) {
        // Null strings become "" so these three keys are always present in the payload.
        root.add("name", environment.name != null ? environment.name : "");
        root.add("applicationName", environment.applicationName != null ? environment.applicationName : "");
        root.add("description", environment.description != null ? environment.description : "");
        
        // Include applicationId only when set
        if (environment.applicationId != null && !environment.applicationId.isEmpty()) {
            // applicationId is the only basic field left out entirely when null or empty, instead
            // of being sent as an empty string.
            root.add("applicationId", environment.applicationId);
        }
    }
    
    // Serialize cleanup settings
    private void addCleanupSettings(JsonObjectBuilder root, Environment environment) {
        // The counts are written as stored, so the 0 and -1 values that mean "not set" on load are
        // sent unchanged alongside the flags derived from them.
        root.add("cleanupCountToKeep", environment.cleanupCountToKeep);
        root.add("cleanupDaysToKeep", environment.cleanupDaysToKeep);
        root.add("historyCleanupDaysToKeep", environment.historyCleanupDaysToKeep);
        root.add("snapshotDaysToKeep", environment.snapshotDaysToKeep);
    }
    
    // Serialize approval and inheritance flags
    private void addApprovalSettings(JsonObjectBuilder root, Environment environment) {
        // These fields are checked for null, and null is written as false, so each key always
        // carries a JSON boolean.
        root.add("requireApprovals", environment.requireApprovals != null ? environment.requireApprovals : false);
        root.add("noSelfApprovals", environment.noSelfApprovals != null ? environment.noSelfApprovals : false);
        root.add("lockSnapshots", environment.lockSnapshots != null ? environment.lockSnapshots : false);
        root.add("requireSnapshot", environment.requireSnapshot != null ? environment.requireSnapshot : false);
        root.add("inheritSystemCleanup", environment.inheritSystemCleanup != null ? environment.inheritSystemCleanup : false);
        root.add("useSystemDefaultDays", environment.useSystemDefaultDays != null ? environment.useSystemDefaultDays : false);
    }
    
    // Serialize external approval fields
    private void addExternalApproval(JsonObjectBuilder root, Environment environment) {
        // All three keys are always written, as empty strings when unset.
        root.add("externalApprovalAgent", environment.externalApprovalAgent != null ? environment.externalApprovalAgent : "");
        root.add("externalApprovalAgentPool", environment.externalApprovalAgentPool != null ? environment.externalApprovalAgentPool : "");
        root.add("externalApprovalProcess", environment.externalApprovalProcess != null ? environment.externalApprovalProcess : "");
    }
    
    // Serialize collection fields (exempt processes, teams, properties, base resources)
    private void addCollectionSections(JsonObjectBuilder root, Environment environment) {
        // Each helper leaves its key out when its collection is null or empty.
        addExemptProcesses(root, environment);
        addTeamMappings(root, environment);
        addEnvironmentProperties(root, environment);
        addBaseResources(root, environment);
    }
    
    // Serialize exempt processes to JSON object format
    private void addExemptProcesses(JsonObjectBuilder root, Environment environment) {
        // A null or empty list omits the key instead of sending an empty array.
        if (environment.exemptProcessesArray != null && !environment.exemptProcessesArray.isEmpty()) {
            JsonArrayBuilder exemptProcessesBuilder = Json.createArrayBuilder();
            for (ExemptProcess process : environment.exemptProcessesArray) {
                JsonObjectBuilder processBuilder = Json.createObjectBuilder();
                
                // Set fields only if they're not null or empty
                if (process.name != null && !process.name.isEmpty()) {
                    processBuilder.add("name", process.name);
                }
                if (process.id != null && !process.id.isEmpty()) {
                    processBuilder.add("id", process.id);
                }
                
                exemptProcessesBuilder.add(processBuilder.build());
            }
            root.add("exemptProcessesArray", exemptProcessesBuilder.build());
        }
    }
    // Serialize team mappings to teamLabel only
    private void addTeamMappings(JsonObjectBuilder root, Environment environment) {
        if (environment.teamMappings != null && !environment.teamMappings.isEmpty()) {
            JsonArrayBuilder teamArray = Json.createArrayBuilder();
            for (Team team : environment.teamMappings) {
                JsonObjectBuilder teamObj = Json.createObjectBuilder();
                // Serialize to teamLabel only
                if (team.getTeamLabel() != null && !team.getTeamLabel().isEmpty()) {
                    teamObj.add("teamLabel", team.getTeamLabel());
      
                    teamArray.add(teamObj);
                }
            }
            root.add("teamMappings", teamArray.build());
        }
    }
    
    // Serialize environment properties
    private void addEnvironmentProperties(JsonObjectBuilder root, Environment environment) {
        if (environment.environmentProperties != null && !environment.environmentProperties.isEmpty()) {
            // Properties become one JSON object keyed by name, e.g. {"env.url": {"value": "x",
            // "description": "", "secure": false}}.
            JsonObjectBuilder envPropertiesBuilder = Json.createObjectBuilder();
            for (Property property : environment.environmentProperties) {
                JsonObjectBuilder propBuilder = Json.createObjectBuilder();
                propBuilder.add("value", property.value != null ? property.value : "");
                propBuilder.add("description", property.description != null ? property.description : "");
                propBuilder.add("secure", property.secure);
                // JsonObjectBuilder.add replaces an existing key. So two properties with the same
                // name, or several with a null name that all map to "", keep only the last one.
                envPropertiesBuilder.add(property.name != null ? property.name : "", propBuilder);
            }
            root.add("environmentProperties", envPropertiesBuilder);
        }
    }
    
    // Serialize base resources as string array directly into JSON
    private void addBaseResources(JsonObjectBuilder root, Environment environment) {
        if (environment.baseResources != null && !environment.baseResources.isEmpty()) {
            // The identity mapper hands each stored name to NamedEntityExtractor unchanged, and
            // the resulting JsonArray is written under 'baseResources'.
            JsonArray baseResourcesJson = NamedEntityExtractor.serializeToJson(
                environment.baseResources,
                resource -> resource
            );
            root.add("baseResources", baseResourcesJson);
        }
    }
    
    /**
     * Resolves a gate configuration containing status names to a format with status IDs
     * that can be uploaded to the server.
     * 
     * @param gate The gate configuration with type/name leaf nodes
     * @param api The API client to fetch version and snapshot statuses from
     * @return A new JsonObject with type/name leaf nodes replaced by status IDs
     * @throws IOException if status lookup fails
     */
    public JsonObject resolveGate(JsonObject gate, DeployServerApi api) throws IOException {
        // Fetch statuses from API
        Map<String, String> statusLookup = buildStatusLookup(api);
        
        // Build resolved gate recursively
        return resolveGateNode(gate, statusLookup);
    }
    /**
     * Builds a lookup map from status type+name to status ID by fetching
     * all version and snapshot statuses from the API.
     */
    private Map<String, String> buildStatusLookup(DeployServerApi api) throws IOException {
        // Keys take the form type:name, the same format resolveGateNode builds. So an entry
        // {"type": "version", "name": "Passed", "id": "7"} is found under "version:Passed".
        Map<String, String> statusLookup = new HashMap<>();
        
        // Fetch version statuses
        JsonArray versionStatuses = api.getVersionStatuses();
        // Fetch snapshot statuses
        JsonArray snapshotStatuses = api.getSnapshotStatuses();

        // Add version statuses to lookup
        for (JsonValue val : versionStatuses) {
            // Non-object elements are skipped, and a missing type or name becomes an empty part of
            // the key. getString("id") without a default throws an unchecked exception if id is
            // missing or not a string, which ends the whole lookup.
            if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonObject obj = (JsonObject) val;
                String key = obj.getString("type", "") + ":" + obj.getString("name", "");
                statusLookup.put(key, obj.getString("id"));
            }
        }
        
        // Add snapshot statuses to lookup
        for (JsonValue val : snapshotStatuses) {
            // Snapshot statuses are added after version statuses, so if both lists hold the same
            // type:name key, the snapshot ID wins.
            if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonObject obj = (JsonObject) val;
                String key = obj.getString("type", "") + ":" + obj.getString("name", "");
                statusLookup.put(key, obj.getString("id"));
            }
        }
        
        return statusLookup;
    }
    
    /**
     * Recursively resolves gate configuration nodes.
     * Handles OR, AND, NOT operators and leaf nodes with type/name.
     */
    private JsonObject resolveGateNode(JsonObject node, Map<String, String> statusLookup) throws IOException {
        // Only the OR, AND and NOT keys are copied and any other key at this level is dropped, so
        // a root that is itself a type/name leaf comes back as an empty object.
        JsonObjectBuilder builder = Json.createObjectBuilder();
        
        for (String key : node.keySet()) {
            // Each operator value must be an array; otherwise getJsonArray throws
            // ClassCastException, which leaves resolveGate as an unchecked exception rather than
            // an IOException.
            if ("OR".equals(key) || "AND".equals(key) || "NOT".equals(key)) {
                // Process logical operator
                JsonArray items = node.getJsonArray(key);
                JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
                
                for (JsonValue item : items) {
                    // Non-object items such as bare strings are dropped from the operator's array
                    // without error.
                    if (item.getValueType() == JsonValue.ValueType.OBJECT) {
                        JsonObject itemObj = (JsonObject) item;
                        
                        // Check if this is a leaf node (type/name) or nested logical node
                        if (isGateLeafNode(itemObj)) {
                            // Resolve status to ID
                            String type = itemObj.getString("type", "");
                            String name = itemObj.getString("name", "");
                            // For example, {"AND": [{"type": "version", "name": "Passed"}, {"NOT":
                            // [{"type": "snapshot", "name": "Locked"}]}]} becomes {"AND": ["7",
                            // {"NOT": ["9"]}]}, with each leaf replaced by its ID from the lookup.
                            String lookupKey = type + ":" + name;
                            String id = statusLookup.get(lookupKey);
                            
                            // An unknown status fails the whole resolution instead of leaving the
                            // name in place, so a partly resolved gate is never returned.
                            if (id == null) {
                                throw new IOException("Could not resolve " + type + " status '" + name + 
                                    "'. Ensure the status exists on the server.");
                            }
                            
                            // Store only the ID string for leaf nodes
                            arrayBuilder.add(id);
                        } else {
                            // Recursively process nested logical node
                            arrayBuilder.add(resolveGateNode(itemObj, statusLookup));
                        }
                    }
                }
                
                // An operator whose items were all skipped is still written, as an empty array.
                builder.add(key, arrayBuilder);
            }
        }
        
        return builder.build();
    }
    
    /**
     * Determines if a gate node is a leaf node (contains type/name) vs a logical operator node.
     */
    private boolean isGateLeafNode(JsonObject node) {
        // An object with type and name plus any operator key is treated as an operator node, so
        // resolveGateNode ignores its type and name.
        return node.containsKey("type") && node.containsKey("name") &&
               !node.containsKey("OR") && !node.containsKey("AND") && !node.containsKey("NOT");
    }
}
