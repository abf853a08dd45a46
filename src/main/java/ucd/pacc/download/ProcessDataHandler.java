/*
 * Builds the JSON text for one downloaded process: its steps, its name, and a parent or
 * external-approval marker, optionally merged with configuration generated from server JSON. The
 * constructor parses the type string into a ProcessType once, and every later branch switches on
 * that value. addProcessConfiguration merges configuration keys into the shared jsonWithMetaData
 * object first; it then calls addProcessMetaData, which writes the metadata keys on top and
 * serializes the result with four-space indentation. The static flag shouldHandleConfiguration is
 * shared by all instances, and when it is false the configuration step is skipped.
 */
package ucd.pacc.download;

import java.util.Iterator;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.main.ProcessType;
import ucd.pacc.model.ApplicationProcessConfigurations;
import ucd.pacc.model.ComponentProcessConfigurations;
import ucd.pacc.model.GenericProcessConfigurations;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.processconfiguration.ApplicationProcessConfigurationBuilder;
import ucd.pacc.util.processconfiguration.ComponentProcessConfigurationBuilder;
import ucd.pacc.util.processconfiguration.GenericProcessConfigurationBuilder;

public class ProcessDataHandler {
    private final JSONObject processSteps;
    private final String processType;
    private final ProcessType type;
    private final String processName;
    private final String parent;
    /**
     * Accumulates across calls: keys merged by addProcessConfiguration stay here and
     * addProcessMetaData adds to the same object, so calling either method again re-puts the same
     * keys into the existing object instead of starting fresh.
     */
    private final JSONObject jsonWithMetaData = new JSONObject();
    /**
     * Static and mutable, so changing it affects every handler, including ones already
     * constructed.
     */
    public static boolean shouldHandleConfiguration = true;

    public ProcessDataHandler(JSONObject processSteps, String processType, String processName, String parent) {
        this.processSteps = processSteps;
        this.processType = processType;
        this.processName = processName;
        this.parent = parent;
        // Enum valueOf throws IllegalArgumentException for any string that does not exactly match
        // a constant name, case included, so a bad type fails here.
        this.type = ProcessType.valueOf(processType);
    }

    /**
     * Adds the process name, steps and parent information to the json and returns it as an indented string.
     */
    protected String addProcessMetaData() {
        try {
            if (type == ProcessType.EXTERNAL_APPROVAL) {
                jsonWithMetaData.put("external_approval", "true");
            } else if (type == ProcessType.COMPONENT || type == ProcessType.APPLICATION
                    || type == ProcessType.COMPONENT_TEMPLATE || type == ProcessType.APPLICATION_TEMPLATE) {
                // The key is the lower-cased type name; for example, type "COMPONENT_TEMPLATE"
                // with parent "X" adds "component_template": "X". Other types, such as GENERIC,
                // get no parent key.
                jsonWithMetaData.put(processType.toLowerCase(), parent);
            }
            // These puts run after any merged configuration, so a configuration key named
            // "process-name" or "process" would be replaced here.
            jsonWithMetaData.put("process-name", processName);
            jsonWithMetaData.put("process", processSteps);
            return jsonWithMetaData.toString(4);
        } catch (JSONException e) {
            // The JSONException is not attached as the cause, so its message is lost.
            throw new RuntimeException("Error adding data to json object ");
        }
    }

    String addProcessConfiguration(String serverJson) {
        if (!shouldHandleConfiguration) {
            return addProcessMetaData();
        }
        // Each supported type builds its configurations from serverJson and merges their top-level
        // keys; template types only log a message; any other type adds nothing before the metadata
        // is written.
        if (type == ProcessType.APPLICATION) {
            ApplicationProcessConfigurations processConfigurations = new ApplicationProcessConfigurationBuilder().generateConfigurations(serverJson);
            mergeJson(jsonWithMetaData, processConfigurations.toJson());
        } else if (type == ProcessType.COMPONENT) {
            ComponentProcessConfigurations processConfigurations = new ComponentProcessConfigurationBuilder().generateConfigurations(serverJson);
            mergeJson(jsonWithMetaData, processConfigurations.toJson());
        } else if (type == ProcessType.GENERIC) {
            GenericProcessConfigurations processConfigurations = new GenericProcessConfigurationBuilder().generateConfigurations(serverJson);
            mergeJson(jsonWithMetaData, processConfigurations.toJson());
        } else if (type == ProcessType.EXTERNAL_APPROVAL) {
            GenericProcessConfigurations processConfigurations = new GenericProcessConfigurationBuilder().generateConfigurations(serverJson);
            JSONObject configJson = processConfigurations.toJson();
            // Trimmed before the merge so only the reduced teamMappings array reaches the output.
            sanitizeExternalApprovalTeamMappings(configJson);
            mergeJson(jsonWithMetaData, configJson);
        } else if (type == ProcessType.APPLICATION_TEMPLATE || type == ProcessType.COMPONENT_TEMPLATE) {
            System.out.println("[INFO] Process configurations are not supported for process templates yet");
        }
        return addProcessMetaData();
    }

    /**
     * Shallow merge: only top-level keys are copied, and a value from configJson replaces any
     * existing value under the same key.
     */
    private void mergeJson(JSONObject jsonMetaData, JSONObject configJson) {
        Iterator<String> configJsonKeys = configJson.keys();
        while (configJsonKeys.hasNext()) {
            String key = configJsonKeys.next();
            try {
                jsonMetaData.put(key, configJson.get(key));
            } catch (JSONException e) {
                ErrorHandler.printErrorAndExit("[ERROR] Unable to build configuration json using key" + key + " from " + configJson);
            }
        }
    }

    /**
     * Replaces teamMappings with objects holding only resourceTypeName and teamLabel, leaving out
     * absent or null fields and dropping any entry left with neither. Example:
     * [{resourceTypeName:"Env", teamLabel:"Dev", id:"1"}, {id:"2"}] becomes
     * [{resourceTypeName:"Env", teamLabel:"Dev"}].
     */
    private void sanitizeExternalApprovalTeamMappings(JSONObject configJson) {
        try {
            if (!configJson.has("teamMappings"))
                return;
            // getJSONArray and getJSONObject throw JSONException if teamMappings is not an array
            // or an element is not an object; both cases end in the catch below.
            JSONArray originalMappings = configJson.getJSONArray("teamMappings");
            JSONArray minimalMappings = new JSONArray();
            for (int i = 0; i < originalMappings.length(); i++) {
                JSONObject original = originalMappings.getJSONObject(i);
                JSONObject minimal = new JSONObject();
                if (original.has("resourceTypeName") && !original.isNull("resourceTypeName")) {
                    minimal.put("resourceTypeName", original.get("resourceTypeName"));
                }
                if (original.has("teamLabel") && !original.isNull("teamLabel")) {
                    minimal.put("teamLabel", original.get("teamLabel"));
                }
                if (minimal.length() > 0) {
                    minimalMappings.put(minimal);
                }
            }
            configJson.put("teamMappings", minimalMappings);
        } catch (JSONException e) {
            ErrorHandler.printErrorAndExit("[ERROR] Unable to sanitize teamMappings for External Approval process");
        }
    }
}
