package ucd.pacc.upload;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import ucd.pacc.BaseComponentDataHandler;
import ucd.pacc.model.config.ComponentTemplate;
import ucd.pacc.model.config.Property;
import ucd.pacc.util.ComponentSerializer;
import ucd.pacc.util.DataTransformationUtil;

/**
 * Loads and uploads component templates.
 *
 * DATA FLOW:
 * JSON -> loadComponentTemplateData() -> ComponentTemplate (Object) ->
 * buildPayload() -> API
 *
 * Design patterns used:
 * - Builder: JsonObjectBuilder for payload construction
 */
public class UploadComponentTemplate extends BaseComponentDataHandler {

    /**
     * Loads component template data from JSON.
     *
     * Direction: JSON -> Object
     *
     * Structure: {
     * "name": "...",
     * "description": "...",
     * "importAutomatically": bool,
     * "importConfigurationStrategy": "...",
     * "integrationAgentName": "...",
     * "sourceConfigPluginName": "...",
     * "componentType": "...",
     * "properties": { "environment": {...}, "resource": {...}, "component":
     * {...}, "custom-component-properties": {...}, "sourceConfig": {...} }
     * }
     *
     * @param raw The root JSON object from the file
     * @return A populated ComponentTemplate object
     */
    public ComponentTemplate loadComponentTemplateData(JsonObject raw) {
        // Validate raw JSON exists and has a name
        super.validateRawJson(raw, "Component template");

        // Validation runs first, so a null or nameless root fails before any field is read.
        ComponentTemplate template = new ComponentTemplate();

        // --- Common Attributes ---
        readCommonAttributes(raw, template);

        // --- Extended Attributes ---
        // importConfigurationStrategy: a string at root level
        template.importConfigurationStrategy = raw.getString("importConfigurationStrategy", "");
        // getString with a default returns "" both when the key is absent and when its value is
        // not a JSON string.
        template.integrationAgentName = raw.getString("integrationAgentName", "");

        // Load Tags
        loadTags(raw, template);

        // Load Teams
        loadTeamMappings(raw, template);

        // Load Properties
        loadProperties(raw, template);

        return template;
    }

    /**
     * Builds the JSON payload for the API from ComponentTemplate.
     *
     * @param template The ComponentTemplate object
     * @return JsonObject suitable for API upload
     */
    public JsonObject buildPayload(ComponentTemplate template) {
        JsonObjectBuilder root = Json.createObjectBuilder();

        // Null fields become empty strings because JsonObjectBuilder.add throws
        // NullPointerException on a null value.
        root.add("name", template.name != null ? template.name : "");
        root.add("description", template.description != null ? template.description : "");

        // ignoreQualifiers is always written as 0
        root.add("ignoreQualifiers", 0);

        // A null componentType is sent as STANDARD, not as an empty string.
        root.add("componentType", template.componentType != null ? template.componentType : "STANDARD");
        root.add("sourceConfigPluginName",
                template.sourceConfigPluginName != null ? template.sourceConfigPluginName : "");
        root.add("importAutomatically", template.importAutomatically);
        // The payload always marks the template active, whatever was loaded.
        root.add("active", true);
        root.add("importConfigurationStrategy",
                template.importConfigurationStrategy != null ? template.importConfigurationStrategy : "");
        root.add("integrationAgentName", template.integrationAgentName != null ? template.integrationAgentName : "");

        // Property definitions and values
        root.add("envPropDefs", wrapPropDefs(template.envPropDefs));
        root.add("resPropDefs", wrapPropDefs(template.resPropDefs));
        root.add("propDefs", wrapPropDefs(template.propDefs));
        root.add("properties", serializeProperties(template.properties));

        // Source config properties - only include if present
        if (template.sourceConfigProperties != null && !template.sourceConfigProperties.isEmpty()) {
            root.add("sourceConfigProperties", serializeSourceConfigProperties(template.sourceConfigProperties));
        }

        // Template-specific: empty arrays
        root.add("processes", Json.createArrayBuilder());
        root.add("genericProcesses", Json.createArrayBuilder());

        // Team mappings - only include if not empty
        if (template.teamMappings != null && !template.teamMappings.isEmpty()) {
            // The key is added only if serialization yields at least one entry, so a list that
            // serializes to nothing also leaves teamMappings out.
            JsonArray teamMappingsArray = serializeTeamMappings(template.teamMappings);
            if (!teamMappingsArray.isEmpty()) {
                root.add("teamMappings", teamMappingsArray);
            }
        }

        // Tags are always sent as an empty array, regardless of the tags loaded onto the template.
        root.add("tags", Json.createArrayBuilder());

        return root.build();
    }

    /**
     * Validates the in-memory ComponentTemplate object before uploading.
     *
     * Delegates to the base handler's validation.
     *
     * @param template The ComponentTemplate object to validate
     */
    public void validateForUpload(ComponentTemplate template) {
        validateForUpload(template, "component template");
    }

    /**
     * Loads properties:
     * - properties.environment -> envPropDefs
     * - properties.resource -> resPropDefs
     * - properties.component -> propDefs
     * - properties.custom-component-properties -> properties
     * - properties.sourceConfig -> sourceConfigProperties
     *
     * @param raw The root JSON object
     * @param template The ComponentTemplate to populate
     */
    private void loadProperties(JsonObject raw, ComponentTemplate template) {
        // A missing or JSON-null properties section leaves every property list as constructed. It
        // is not an error.
        if (!raw.containsKey("properties") || raw.isNull("properties")) {
            return;
        }

        JsonObject props = extractPropertiesObject(raw);

        // Environment properties
        loadPropDefs(props, template.envPropDefs, "environment");

        // Resource properties
        loadPropDefs(props, template.resPropDefs, "resource");

        // Component properties
        loadPropDefs(props, template.propDefs, "component");

        // Custom component properties (template-level values)
        loadCustomComponentProperties(props, template);

        // Source config properties
        loadSourceConfigProperties(props, template);
    }

    /**
     * Loads custom-component-properties into the template.
     * This is a map of propertyName -> value, desc, secure
     *
     * @param props The properties JSON object
     * @param template The ComponentTemplate to populate
     * @throws IllegalArgumentException if the structure is invalid
     */
    private void loadCustomComponentProperties(JsonObject props, ComponentTemplate template) {
        if (!props.containsKey("custom-component-properties") || props.isNull("custom-component-properties")) {
            return;
        }

        try {
            JsonObject customProps = props.getJsonObject("custom-component-properties");
            // A fresh list replaces whatever the template held, but only when the section exists.
            // Otherwise properties keeps its constructed value, which serializeProperties accepts
            // even if null.
            template.properties = new ArrayList<>();

            for (String key : customProps.keySet()) {
                // A non-object entry value throws ClassCastException here, so one bad entry fails
                // the whole section, not just that entry.
                JsonObject propDetail = customProps.getJsonObject(key);
                if (propDetail == null) {
                    continue;
                }
                Property prop = new Property(
                    key,
                    DataTransformationUtil.safeGetString(propDetail, "value"),
                    DataTransformationUtil.safeGetString(propDetail, "description"),
                    ComponentSerializer.getSecureFlagSafe(propDetail));
                template.properties.add(prop);
            }
        } catch (ClassCastException e) {
            // The cast failure is rethrown as IllegalArgumentException with the cause kept, so
            // loading stops and no template is returned.
            String errorMsg = "Invalid structure for 'properties.custom-component-properties'. Expected a JSON object. Error: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }

    /**
     * Loads source configuration properties.
     *
     * @param props The properties JSON object
     * @param template The ComponentTemplate to populate
     * @throws IllegalArgumentException if the structure is invalid
     */
    private void loadSourceConfigProperties(JsonObject props, ComponentTemplate template) {
        if (!props.containsKey("sourceConfig") || props.isNull("sourceConfig")) {
            return;
        }

        try {
            // Throws ClassCastException when sourceConfig is not an object. The catch below turns
            // it into IllegalArgumentException.
            JsonObject sourceConfig = props.getJsonObject("sourceConfig");
            template.sourceConfigProperties = new ArrayList<>();

            for (String key : sourceConfig.keySet()) {
                JsonValue val = sourceConfig.get(key);
                Property prop = new Property();
                prop.name = key;

                // Object entries carry value, description and secure flag. Any other JSON type is
                // a bare value (e.g. "branch": "main" gives name branch) with an empty description
                // and secure false.
                if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                    JsonObject valObj = (JsonObject) val;
                    prop.value = DataTransformationUtil.safeGetString(valObj, "value");
                    prop.description = DataTransformationUtil.safeGetString(valObj, "description");
                    prop.secure = ComponentSerializer.getSecureFlagSafe(valObj);
                } else {
                    // Simple key-value format
                    prop.value = ComponentSerializer.jsonValueToString(val);
                    prop.description = "";
                    prop.secure = false;
                }

                template.sourceConfigProperties.add(prop);
            }
        } catch (ClassCastException e) {
            String errorMsg = "Invalid structure for 'properties.sourceConfig'. Expected a JSON object. Error: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }

    /**
     * Serializes local properties to JsonArray.
     */
    private static JsonArray serializeProperties(List<Property> properties) {
        // Null or empty input yields an empty JSON array, never null, so the properties key is
        // always present.
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        if (properties == null || properties.isEmpty()) {
            return arrayBuilder.build();
        }

        for (Property p : properties) {
            JsonObjectBuilder propObj = Json.createObjectBuilder();
            // Nulls become empty strings here for the same reason as in buildPayload.
            propObj.add("name", p.name != null ? p.name : "");
            propObj.add("value", p.value != null ? p.value : "");
            propObj.add("description", p.description != null ? p.description : "");
            propObj.add("secure", p.secure);
            arrayBuilder.add(propObj);
        }
        return arrayBuilder.build();
    }

    /**
     * Serializes source config properties to JsonArray.
     */
    private static JsonArray serializeSourceConfigProperties(List<Property> sourceConfigProperties) {
        // Returns an empty array for null or empty input, although buildPayload only calls this
        // with a non-empty list.
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        if (sourceConfigProperties == null || sourceConfigProperties.isEmpty()) {
            return arrayBuilder.build();
        }

        for (Property p : sourceConfigProperties) {
            JsonObjectBuilder propObj = Json.createObjectBuilder();
            propObj.add("name", p.name != null ? p.name : "");
            propObj.add("value", p.value != null ? p.value : "");
            propObj.add("description", p.description != null ? p.description : "");
            propObj.add("secure", p.secure);
            arrayBuilder.add(propObj);
        }
        return arrayBuilder.build();
    }

}
