/*
 * Turns a component template JSON object from the API into a ComponentTemplate model and writes
 * that model out again as a JSON or YAML document with a different layout. Loading reads each
 * scalar field with a default and builds the three property-definition lists only when their keys
 * are present. It then fills the property, tag, team and process lists. Writing restores the
 * scalars with null fallbacks and groups definitions and properties under one "properties" object.
 * It adds teams and tags only when some remain, then hands the tree to FileTypeConverter.
 */
package ucd.pacc.download;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import ucd.pacc.model.Team;
import ucd.pacc.model.config.ComponentTemplate;
import ucd.pacc.model.config.Property;
import ucd.pacc.model.config.Tag;
import ucd.pacc.util.DataTransformationUtil;
import ucd.pacc.util.FileTypeConverter;
import ucd.pacc.util.JsonUtil;

public class DownloadComponentTemplate {
    /**
     * These three keys are both the keys tested in the raw JSON and the keys passed to the
     * definition builder, so changing one changes what is read.
     */
    public static final String ENV_PROPS = "envPropDefs";
    public static final String RESOURCES_PROPS = "resPropDefs";
    public static final String COMP_PROP_DEFS = "propDefs";

    /**
     * With the javax.json default overloads, a key that is missing or of the wrong JSON type
     * yields the default. For example, an absent componentType becomes "STANDARD" and an absent
     * importAutomatically becomes false.
     */
    public ComponentTemplate loadComponentTemplateDataFromApi(JsonObject raw) {
        ComponentTemplate template = new ComponentTemplate();
        template.name = DataTransformationUtil.safeGetString(raw, "name");
        template.description = DataTransformationUtil.safeGetString(raw, "description");
        template.componentType = raw.getString("componentType", "STANDARD");
        template.sourceConfigPluginName = raw.getString("sourceConfigPluginName", "");
        template.importAutomatically = raw.getBoolean("importAutomatically", false);
        template.importConfigurationStrategy = raw.getString("importConfigurationStrategy", "");
        template.integrationAgentName = raw.getString("integrationAgentName", "");
        // One builder and one JsonUtil are shared by all three definition lookups below.
        PropertyDefinitionBuilder propertyDefinitionBuilder = new PropertyDefinitionBuilder();
        JsonUtil jsonUtil = new JsonUtil();
        // When a definitions key is absent, the field is not assigned and keeps whatever
        // ComponentTemplate starts it with. The writer passes all three lists to
        // serializePropertyDefinitions either way.
        if (raw.containsKey(ENV_PROPS)) {
            template.envPropDefs = propertyDefinitionBuilder.build(raw, jsonUtil, ENV_PROPS).collect(Collectors.toList());
        }

        if (raw.containsKey(RESOURCES_PROPS)) {
            template.resPropDefs = propertyDefinitionBuilder.build(raw, jsonUtil, RESOURCES_PROPS).collect(Collectors.toList());
        }

        if (raw.containsKey(COMP_PROP_DEFS)) {
            template.propDefs = propertyDefinitionBuilder.build(raw, jsonUtil, COMP_PROP_DEFS).collect(Collectors.toList());
        }

        // After these two calls, both property lists are non-null, and each is empty when its key
        // is missing or JSON null.
        template.properties = extractProperties(raw, "properties");
        template.sourceConfigProperties = extractProperties(raw, "sourceConfigProperties");
        template.tags = DataTransformationUtil.extractTags(raw);
        template.teamMappings = DataTransformationUtil.extractTeams(raw);
        template.processes = DataTransformationUtil.extractProcessNames(raw);
        return template;
    }

    /**
     * Builds a new list on each call. Every array element must be a JSON object, because the cast
     * throws ClassCastException otherwise. Missing name, value or description fields become "",
     * and a missing secure becomes false.
     */
    private static List<Property> extractProperties(JsonObject raw, String key) {
        List<Property> result = new ArrayList<>();
        if (!raw.containsKey(key) || raw.isNull(key)) {
            return result;
        }

        JsonArray arr = raw.getJsonArray(key);
        if (arr == null) {
            return result;
        }

        for (JsonValue v : arr) {
            JsonObject p = (JsonObject) v;
            Property prop = new Property(
                    p.getString("name", ""),
                    p.getString("value", ""),
                    p.getString("description", ""),
                    p.getBoolean("secure", false)
            );
            result.add(prop);
        }

        return result;
    }


    /**
     * Null strings are written as "", except componentType, which falls back to "STANDARD" to
     * match the loader's default. The outputFileType is only passed through to FileTypeConverter.
     */
    public void writeComponentTemplateConfigToFile(ComponentTemplate template, String outputFileType, BufferedWriter writer) throws IOException {
        JsonObjectBuilder root = Json.createObjectBuilder();
        root.add("name", template.name != null ? template.name : "");
        root.add("description", template.description != null ? template.description : "");
        root.add("componentType", template.componentType != null ? template.componentType : "STANDARD");
        root.add("sourceConfigPluginName", template.sourceConfigPluginName != null ? template.sourceConfigPluginName : "");
        root.add("importAutomatically", template.importAutomatically);
        root.add("importConfigurationStrategy", template.importConfigurationStrategy != null ? template.importConfigurationStrategy : "");
        root.add("integrationAgentName", template.integrationAgentName != null ? template.integrationAgentName : "");
        root.add("processes", DataTransformationUtil.serializeAsCommaSeparated(template.processes));

        // The three definition sections are always written, even when their lists are empty. The
        // custom and sourceConfig sections below are written only when they hold entries.
        JsonObjectBuilder propertiesSection = Json.createObjectBuilder();
        propertiesSection.add("environment", PropertyDefinitionToUserJsonConvertor.serializePropertyDefinitions(template.envPropDefs));
        propertiesSection.add("resource", PropertyDefinitionToUserJsonConvertor.serializePropertyDefinitions(template.resPropDefs));
        propertiesSection.add("component", PropertyDefinitionToUserJsonConvertor.serializePropertyDefinitions(template.propDefs));

        // Properties are keyed by name. A later property with the same name replaces the earlier
        // one in the builder, and a null name makes JsonObjectBuilder.add throw
        // NullPointerException.
        if (template.properties != null && !template.properties.isEmpty()) {
            JsonObjectBuilder compProps = Json.createObjectBuilder();
            for (Property p : template.properties) {
                compProps.add(p.name, Json.createObjectBuilder()
                        .add("value", p.value != null ? p.value : "")
                        .add("description", p.description != null ? p.description : "")
                        .add("secure", p.secure));
            }
            propertiesSection.add("custom-component-properties", compProps);
        }

        // Only the value of each source-config property is written, through mapValue. Description
        // and secure are dropped here.
        if (template.sourceConfigProperties != null && !template.sourceConfigProperties.isEmpty()) {
            JsonObjectBuilder srcProps = Json.createObjectBuilder();
            for (Property p : template.sourceConfigProperties) {
                srcProps.add(p.name, mapValue(p.value));
            }
            propertiesSection.add("sourceConfig", srcProps);
        }

        root.add("properties", propertiesSection);

        // Team mappings
        if (template.teamMappings != null && !template.teamMappings.isEmpty()) {
            // Entries with a null or empty label are skipped. If none remain, "teams" is left out
            // entirely instead of being written as an empty array.
            JsonArrayBuilder teamsBuilder = Json.createArrayBuilder();
            for (Team team : template.teamMappings) {
                if (team.getTeamLabel() != null && !team.getTeamLabel().isEmpty()) {
                    teamsBuilder.add(team.getTeamLabel());
                }
            }
            JsonArray teamsArray = teamsBuilder.build();
            if (!teamsArray.isEmpty()) {
                root.add("teams", teamsArray);
            }
        }

        // Tags
        if (template.tags != null && !template.tags.isEmpty()) {
            // Tags follow the same rule as teams: only non-empty names are kept, and the key is
            // omitted when nothing survives.
            JsonArrayBuilder tagsBuilder = Json.createArrayBuilder();
            for (Tag tag : template.tags) {
                if (tag.name != null && !tag.name.isEmpty()) {
                    tagsBuilder.add(tag.name);
                }
            }
            JsonArray tagsArray = tagsBuilder.build();
            if (!tagsArray.isEmpty()) {
                root.add("tags", tagsArray);
            }
        }

        // The writer is neither flushed nor closed here, so the caller still owns it.
        FileTypeConverter.writeJsonOrYaml(root.build(), writer, outputFileType);
    }

    /**
     * Matches "true" and "false" case-insensitively, so "TRUE" becomes JSON true. A value such as
     * "yes" or "1" stays a JSON string, and null becomes JSON null.
     */
    private static JsonValue mapValue(String value) {
        if (value == null) {
            return JsonValue.NULL;
        }
        if ("true".equalsIgnoreCase(value)) {
            return JsonValue.TRUE;
        }
        if ("false".equalsIgnoreCase(value)) {
            return JsonValue.FALSE;
        }
        // Wrap the plain string as a JSON string value
        return Json.createObjectBuilder().add("temp", value).build().get("temp");
    }
}
