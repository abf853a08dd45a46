/*
 * Reads a component definition from raw JSON into the Component model and writes it back as an
 * upload payload, reusing helpers inherited from ComponentHandler. The component field is shared
 * state. loadComponentData replaces it with a fresh Component before its loaders fill it, and
 * buildPayload assigns its argument to it so the private writers can read it without parameters.
 * Property sheets are appended in a fixed order: the custom sheet, then each sourceConfig sheet.
 * On output, sheets named like built-in categories are dropped, except custom. Structure errors
 * caught here are printed to standard error and thrown as IllegalArgumentException.
 */
package ucd.pacc.upload;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import ucd.pacc.ComponentHandler;
import ucd.pacc.model.config.Component;
import ucd.pacc.model.config.PropSheet;
import ucd.pacc.model.config.Property;
import ucd.pacc.model.config.Tag;
import ucd.pacc.util.ComponentSerializer;
import ucd.pacc.util.DataTransformationUtil;

public class UploadComponent extends ComponentHandler {

    /**
     * Set by loadComponentData and buildPayload. Every private reader and writer below acts on
     * whichever component was assigned last.
     */
    Component component;

    public Component loadComponentData(final JsonObject raw) {
        // Runs before a Component is created, so a payload it rejects by throwing leaves the
        // previous component field unchanged.
        validateRawJson(raw, "Component");

        // A new instance on every call, so data from an earlier load does not carry over.
        component = new Component();

        // Base attributes
        loadBaseAttributes(raw);

        // Tags
        loadTags(raw, component);

        // Team mappings
        loadTeamMappings(raw, component);

        // Properties and PropertyDefinitions
        loadProperties(raw);

        return component;
    }

    /**
     * Build a JsonObject payload from the component
     * suitable to be passed to API clients.
     */
    public JsonObject buildPayload(Component component) {
        // Reassigning the field lets writeBaseAttributes and buildPropertySheets read this
        // component. After the call the handler still points at it.
        this.component = component;

        final JsonObjectBuilder root = Json.createObjectBuilder();
        writeBaseAttributes(root);
        // The three property definition lists are always written, each through the inherited
        // wrapPropDefs.
        root.add("envPropDefs", wrapPropDefs(component.envPropDefs));
        root.add("resPropDefs", wrapPropDefs(component.resPropDefs));
        root.add("versionPropDefs", wrapPropDefs(component.versionPropDefs));

        // propSheetGroup is written only when non-null; an empty group still produces an empty
        // propSheets array.
        if (component.propSheetGroup != null) {
            final JsonObjectBuilder groupBuilder = Json.createObjectBuilder();
            groupBuilder.add("propSheets", buildPropertySheets());
            root.add("propSheetGroup", groupBuilder);
        }
        if (component.teamMappings != null && !component.teamMappings.isEmpty()) {
            final JsonArray teamMappingsArray = serializeTeamMappings(component.teamMappings);
            // teamMappings is omitted both when the model has none and when serialization yields
            // an empty array.
            if (!teamMappingsArray.isEmpty()) {
                root.add("teamMappings", teamMappingsArray);
            }
        }

        // tags is always present, as an empty array when there are none.
        root.add("tags", serializeTags(component.tags));

        return root.build();
    }

    private void writeBaseAttributes(JsonObjectBuilder root) {
        // Returns without writing anything if either the builder or the component field is unset.
        if (root == null || component == null) return;

        root.add("name", component.name);
        root.add("description", component.description);
        root.add("componentType", component.componentType);
        root.add("created", component.created);
        root.add("ignoreQualifiers", component.ignoreQualifiers);
        root.add("importAutomatically", component.importAutomatically);
        root.add("useVfs", component.useVfs);
        root.add("active", component.active);
        root.add("deleted", component.deleted);
        root.add("defaultVersionType", component.defaultVersionType);
        root.add("cleanupDaysToKeep", component.cleanupDaysToKeep);
        root.add("cleanupCountToKeep", component.cleanupCountToKeep);
        root.add("sourceConfigPluginName", component.sourceConfigPluginName);
    }


    private static JsonArray serializeTags(List<Tag> tags) {
        JsonArrayBuilder tagArray = Json.createArrayBuilder();
        if (tags == null || tags.isEmpty()) {
            return tagArray.build();
        }

        for (final Tag tag : tags) {
            // Tags with blank names are skipped, and only the name is written. For names "a", " "
            // and null the result is [{"name":"a"}].
            if (tag.name == null || tag.name.trim().isEmpty()) {
                continue;
            }

            final JsonObjectBuilder tagObj = Json.createObjectBuilder();
            tagObj.add("name", tag.name);
            tagArray.add(tagObj);
        }
        return tagArray.build();
    }

    private JsonArrayBuilder buildPropertySheets() {
        JsonArrayBuilder sheetsArray = Json.createArrayBuilder();


        for (PropSheet sheet : component.propSheetGroup) {
            // Sheets named custom, environment, resource, version or template, ignoring case, are
            // skipped, except custom itself. For sheets Custom, Version and git, only Custom and
            // git are written. A sourceConfig sheet with one of those names is dropped too.
            if (isSystemSheet(sheet.name) && !("custom".equalsIgnoreCase(sheet.name))) {
                continue;
            }

            final JsonObjectBuilder sheetObj = Json.createObjectBuilder();
            sheetObj.add("name", sheet.name);

            final JsonArrayBuilder properties = Json.createArrayBuilder();

            // A sheet with null properties still gets an empty properties array.
            if (sheet.properties != null) {
                for (Property prop : sheet.properties) {
                    final JsonObjectBuilder property = buildProperty(prop);
                    properties.add(property);
                }
            }
            sheetObj.add("properties", properties);

            sheetsArray.add(sheetObj);
        }
        return sheetsArray;
    }

    private static JsonObjectBuilder buildProperty(Property prop) {
        final JsonObjectBuilder propObj = Json.createObjectBuilder();
        // Only value and description fall back to ""; name is written as stored.
        propObj.add("name", prop.name);
        propObj.add("value", prop.value != null ? prop.value : "");
        propObj.add("description", prop.description != null ? prop.description : "");
        propObj.add("secure", prop.secure);
        return propObj;
    }

    private void loadBaseAttributes(final JsonObject raw) {
        try {
            // Any failure in the inherited reader, not only ClassCastException, becomes an
            // IllegalArgumentException with this prefix.
            readBaseAttributes(raw, component);
        } catch (final Exception e) {
            String errorMsg = "Failed to read base component attributes: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }

    /**
     * Load properties and property definitions from the JSON payload.
     * Handles environment, resource, version property definitions, component properties
     * and sourceConfig property sheets.
     */
    private void loadProperties(final JsonObject raw) {
        // An absent or JSON-null properties key skips all property loading. The definition lists
        // and sheet group stay as the new Component left them.
        if (!raw.containsKey("properties") || raw.isNull("properties")) {
            return;
        }

        final JsonObject props = extractPropertiesObject(raw);

        // Load property definitions
        loadPropDefs(props, component.envPropDefs, "environment");
        loadPropDefs(props, component.resPropDefs, "resource");
        loadPropDefs(props, component.versionPropDefs, "version");
        loadComponentProperties(props,component);
        loadSourceConfigProperties(props);
    }

    private void loadComponentProperties(JsonObject props, Component component) {
        if (!props.containsKey("component") || props.isNull("component")) {
            return;
        }
        try {
            final JsonObject customProps = props.getJsonObject("component");
            PropSheet customSheet = createCustomPropSheet(customProps);
            // Appended to propSheetGroup; buildPropertySheets keeps it despite its system-name
            // filter.
            component.propSheetGroup.add(customSheet);
        } catch (final ClassCastException e) {
            String errorMsg = "Invalid structure for 'properties.component'. Expected a JSON object with "
                + "property definitions. Error: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }

    private PropSheet createCustomPropSheet(JsonObject customProps) {
        final PropSheet customSheet = new PropSheet();
        customSheet.name = "custom";
        customSheet.properties = new ArrayList<>();
        for (final String key : customProps.keySet()) {
            // getJsonObject throws ClassCastException when a value is not an object, so one scalar
            // entry aborts the whole custom sheet through the caller's catch.
            final JsonObject propDetail = customProps.getJsonObject(key);
            if (propDetail == null) {
                continue;
            }
            // The JSON key becomes the property name, and the secure flag is read through
            // ComponentSerializer.getSecureFlagSafe.
            final Property prop = new Property(
                key,
                DataTransformationUtil.safeGetString(propDetail, "value"),
                DataTransformationUtil.safeGetString(propDetail, "description"),
                ComponentSerializer.getSecureFlagSafe(propDetail)
                );
            customSheet.properties.add(prop);
        }
        return customSheet;
    }

    /**
     * Load sourceConfig properties as nested property sheets.
     */
    private void loadSourceConfigProperties(final JsonObject props) {
        if (!props.containsKey("sourceConfig") || props.isNull("sourceConfig")) {
            return;
        }

        try {
            final JsonObject nestedSC = props.getJsonObject("sourceConfig");
            processSourceConfigSheets(nestedSC);
        } catch (final ClassCastException e) {
            String errorMsg = "Invalid structure for 'properties.sourceConfig'. "
                + "Expected a nested JSON object structure. Error: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }

    /**
     * Process source config property sheets from a nested JSON structure.
     * Each sheet name maps to an object containing its properties.
     */
    private void processSourceConfigSheets(final JsonObject nestedSC) {
        for (final String sheetName : nestedSC.keySet()) {
            // Each key is one sheet. A non-object value throws ClassCastException, which
            // loadSourceConfigProperties turns into IllegalArgumentException.
            final JsonObject sheetObj = nestedSC.getJsonObject(sheetName);
            if (sheetObj == null) {
                continue;
            }

            final PropSheet sheet = createSourceConfigSheet(sheetName, sheetObj);

            component.propSheetGroup.add(sheet);
        }
    }

    private PropSheet createSourceConfigSheet(String sheetName, JsonObject sheetObj) {
        final PropSheet sheet = new PropSheet();
        // The sheet keeps the JSON key as its name, so a key such as version or Environment is
        // later dropped by buildPropertySheets.
        sheet.name = sheetName;
        sheet.properties = new ArrayList<>();

        for (final String key : sheetObj.keySet()) {
            final JsonValue val = sheetObj.get(key);
            final Property prop = createPropertyFromJsonValue(key, val);
            sheet.properties.add(prop);
        }
        return sheet;
    }

    private Property createPropertyFromJsonValue(String key, JsonValue val) {
        final Property prop = new Property();
        prop.name = key;

        // Object values supply value, description and secure fields. Any other value is converted
        // with ComponentSerializer.jsonValueToString and gets an empty description and secure
        // false. For a sheet with "url":"u" and "token":{"value":"t","secure":true}, url becomes a
        // plain non-secure property, and token takes its value and secure flag from its object.
        if (val.getValueType() == JsonValue.ValueType.OBJECT) {
            final JsonObject valObj = (JsonObject) val;
            prop.value = DataTransformationUtil.safeGetString(valObj, "value");
            prop.description = DataTransformationUtil.safeGetString(valObj, "description");
            prop.secure = ComponentSerializer.getSecureFlagSafe(valObj);

        } else {
            prop.value = ComponentSerializer.jsonValueToString(val);
            prop.description = "";
            prop.secure = false;
        }
        return prop;
    }

    /**
     * Validate the component model.
     */
    public void validateForUpload(final Component component) {
        // Delegates to the inherited overload, passing "component" as the label.
        validateForUpload(component, "component");
    }

    private static boolean isSystemSheet(final String name) {
        // A null name is not treated as a system sheet, so buildPropertySheets does not skip it.
        if (name == null) return false;
        // Lowercasing makes the match case-insensitive, so Resource and RESOURCE both count.
        final String s = name.toLowerCase();
        return s.equals("custom")
            || s.equals("environment")
            || s.equals("resource")
            || s.equals("version")
            || s.equals("template");
    }
}
