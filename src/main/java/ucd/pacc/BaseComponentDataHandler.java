package ucd.pacc;

import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import ucd.pacc.download.PropertyDefinitionBuilder;
import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.model.Team;
import ucd.pacc.model.config.BaseComponentConfig;
import ucd.pacc.upload.PropertyDefinitionToJsonBuilder;
import ucd.pacc.util.DataTransformationUtil;
import ucd.pacc.util.JsonUtil;

/**
 * Abstract base class for handling JSON data transformation for component
 * configurations.
 */
public abstract class BaseComponentDataHandler {

    /**
     * Reads attributes common to all entity types.
     */
    protected void readCommonAttributes(JsonObject raw, BaseComponentConfig component) {
        // Null input leaves the component untouched. validateRawJson is the method that rejects a
        // null payload.
        if (raw == null || component == null) {
            return;
        }

        // JSON-P returns the default both when a key is absent and when it holds another JSON
        // type, so a numeric "name" silently becomes "dummy-comp".
        component.name = raw.getString("name", "dummy-comp");
        component.description = raw.getString("description", "");
        component.componentType = raw.getString("componentType", "STANDARD");
        component.importAutomatically = raw.getBoolean("importAutomatically", false);
        component.sourceConfigPluginName = raw.getString("sourceConfigPluginName", "");
    }

    /**
     * Loads tags from the raw JSON using the util.
     */
    protected void loadTags(JsonObject raw, BaseComponentConfig config) {
        // Replaces any tags already on the config instead of merging.
        config.tags = DataTransformationUtil.extractTags(raw);
    }

    /**
     * Loads teams from the raw JSON using the util.
     */
    protected void loadTeamMappings(JsonObject raw, BaseComponentConfig config) {
        // Replaces the existing team mappings wholesale.
        config.teamMappings = DataTransformationUtil.extractTeams(raw);
    }

    /**
     * Validates that the raw JSON is not null.
     */
    protected void validateRawJson(JsonObject raw, String entityType) {
        if (raw == null) {
            // entityType is capitalised for the message, e.g. "component" becomes "Component".
            String errorMsg = capitalize(entityType)
                    + " JSON payload is null. Please provide a valid JSON configuration.";
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
    }

    /**
     * Loads property definitions from the nested properties JSON object.
     */
    protected void loadPropDefs(JsonObject props, List<PropertyDefinition> target, String key) {
        // A missing key or an explicit JSON null leaves target unchanged. props itself must be
        // non-null.
        if (props.containsKey(key) && !props.isNull(key)) {
            try {
                PropertyDefinitionBuilder builder = new PropertyDefinitionBuilder();
                JsonUtil jsonUtil = new JsonUtil();
                List<PropertyDefinition> defs = builder.build(props, jsonUtil, key)
                        .collect(Collectors.toList());
                // Clearing happens only after the whole list is built, so a parse failure keeps
                // the previous contents. target must be mutable.
                target.clear();
                target.addAll(defs);
            } catch (Exception e) {
                // Every failure, including runtime ones from the builder, is rethrown as
                // IllegalArgumentException with the key in the message.
                String errorMsg = "Failed to parse 'properties." + key + "'. Error: " + e.getMessage();
                System.err.println(errorMsg);
                throw new IllegalArgumentException(errorMsg, e);
            }
        }
    }

    /**
     * Safely extracts the nested 'properties' object from the raw JSON.
     */
    protected JsonObject extractPropertiesObject(JsonObject raw) {
        try {
            // Returns null when 'properties' is absent. A present value of another JSON type
            // raises ClassCastException, which is converted below.
            return raw.getJsonObject("properties");
        } catch (ClassCastException e) {
            String errorMsg = "Invalid structure for 'properties'. Expected a JSON object. Error: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }

    /**
     * Converts a list of PropertyDefinition objects into a JsonArray.
     */
    protected static JsonArray wrapPropDefs(List<PropertyDefinition> defs) {
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();

        // Null and empty input both yield an empty array, never null.
        if (defs == null || defs.isEmpty()) {
            return arrayBuilder.build();
        }

        PropertyDefinitionToJsonBuilder builder = new PropertyDefinitionToJsonBuilder();

        for (PropertyDefinition def : defs) {
            // Null entries are dropped, so the output may be shorter than defs.
            if (def == null)
                continue;
            arrayBuilder.add(builder.createPropertyDefinition(def));
        }

        return arrayBuilder.build();
    }

    /**
     * Converts a list of Team objects into a JsonArray.
     */
    protected static JsonArray serializeTeamMappings(List<Team> teamMappings) {
        JsonArrayBuilder teamArray = Json.createArrayBuilder();

        // teamMappings must be non-null. Only the label of each team is written.
        for (Team t : teamMappings) {
            // Teams with a null or empty label are skipped.
            if (t.getTeamLabel() != null && !t.getTeamLabel().isEmpty()) {
                JsonObjectBuilder teamObj = Json.createObjectBuilder();
                teamObj.add("teamLabel", t.getTeamLabel());
                teamArray.add(teamObj);
            }
        }
        return teamArray.build();
    }

    /**
     * Validates the configuration before upload.
     * Checks for required fields like 'name'.
     *
     * @param config     The component configuration.
     * @param entityType The type of entity (e.g., "Component", "DerivedComponent").
     * @throws IllegalArgumentException if validation fails.
     */
    protected void validateForUpload(BaseComponentConfig config, String entityType) {
        String capitalizedType = capitalize(entityType);
        if (config == null) {
            String errorMsg = capitalizedType + " configuration payload is empty. Cannot proceed with upload.";
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
        // A whitespace-only name counts as missing.
        if (config.name == null || config.name.trim().isEmpty()) {
            String errorMsg = "Missing required field: 'name' for " + entityType
                    + ". Please ensure the JSON contains a non-empty 'name' field.";
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
    }

    private static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // Only the first character changes, so "derivedComponent" becomes "DerivedComponent". Null
        // and empty strings are returned as given.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
