/*
 * Builds a JSON object that describes one Component, nested property groups included, and also
 * offers two lenient JSON readers that DataTransformationUtil calls. serialize copies the scalar
 * fields first. It then assembles a "properties" object from three property-definition lists and
 * from the component's property sheets: the sheet named "custom" becomes "component", and every
 * other sheet except "template" becomes an entry under "sourceConfig". Processes are written as
 * one comma-joined string. Tags and teams are added only when at least one entry has a non-blank
 * name or label.
 */
package ucd.pacc.util;

import java.io.IOException;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;

import ucd.pacc.download.PropertyDefinitionToUserJsonConvertor;
import ucd.pacc.model.Team;
import ucd.pacc.model.config.Component;
import ucd.pacc.model.config.Tag;

public class ComponentSerializer {

    public static JsonObject serialize(Component component) throws IOException {
        JsonObjectBuilder componentJson = Json.createObjectBuilder();
        
        // javax.json builders throw on a null value, so any of these fields that holds a null
        // reference makes serialize fail.
        componentJson.add("name", component.name);
        componentJson.add("description", component.description);
        componentJson.add("componentType", component.componentType);
        componentJson.add("defaultVersionType", component.defaultVersionType);
        componentJson.add("importAutomatically", component.importAutomatically);
        componentJson.add("cleanupDaysToKeep", component.cleanupDaysToKeep);
        componentJson.add("cleanupCountToKeep", component.cleanupCountToKeep);
        componentJson.add("sourceConfigPluginName", component.sourceConfigPluginName);
        
        JsonObjectBuilder propertiesJson = Json.createObjectBuilder();
        
        propertiesJson.add("environment",
                PropertyDefinitionToUserJsonConvertor.serializePropertyDefinitions(component.envPropDefs));
        
        propertiesJson.add("resource",
                PropertyDefinitionToUserJsonConvertor.serializePropertyDefinitions(component.resPropDefs));
        
        propertiesJson.add("version",
                PropertyDefinitionToUserJsonConvertor.serializePropertyDefinitions(component.versionPropDefs));
        
        JsonObjectBuilder componentProps = Json.createObjectBuilder();
        // Only the first sheet named "custom" (case-insensitive) is used. If there is none,
        // "component" is an empty object. A repeated property name replaces the earlier entry,
        // because the builder keeps the last value added under a name.
        component.propSheetGroup.stream()
            .filter(s -> "custom".equalsIgnoreCase(s.name))
            .findFirst()
            .ifPresent(s -> s.properties.forEach(p -> 
                componentProps.add(p.name, Json.createObjectBuilder()
                    .add("value", p.value)
                    .add("description", p.description)
                    .add("secure", p.secure))));
        propertiesJson.add("component", componentProps);
        
        // Every sheet other than "custom" and "template" holds source config plugin properties
        JsonObjectBuilder sourceConfigProps = Json.createObjectBuilder();
        // Each remaining sheet becomes an object keyed by the sheet name. Its values pass through
        // mapValue, so a stored "TRUE" is written as the JSON literal true, not as a string.
        component.propSheetGroup.stream()
            .filter(s -> !"custom".equalsIgnoreCase(s.name) && !"template".equalsIgnoreCase(s.name))
            .forEach(s -> {
                JsonObjectBuilder sectionProps = Json.createObjectBuilder();
                s.properties.forEach(p -> sectionProps.add(p.name, mapValue(p.value)));
                sourceConfigProps.add(s.name, sectionProps);
            });
        propertiesJson.add("sourceConfig", sourceConfigProps);
        
        componentJson.add("properties", propertiesJson);
        
        // Written as a single string such as "deploy, rollback", or "" when the list is null or
        // empty.
        componentJson.add("processes", DataTransformationUtil.serializeAsCommaSeparated(component.processes));
        
        // If every tag name is null or empty, the "tags" key is left out entirely rather than
        // written as an empty array.
        if (component.tags != null && !component.tags.isEmpty()) {
            JsonArrayBuilder tagsBuilder = Json.createArrayBuilder();
            for (Tag tag : component.tags) {
                if (tag.name != null && !tag.name.isEmpty()) {
                    tagsBuilder.add(tag.name);
                }
            }
            JsonArray tagsArray = tagsBuilder.build();
            if (!tagsArray.isEmpty()) {
                componentJson.add("tags", tagsArray);
            }
        }
        
        if (component.teamMappings != null && !component.teamMappings.isEmpty()) {
            JsonArrayBuilder teamsBuilder = Json.createArrayBuilder();
            for (Team team : component.teamMappings) {
                if (team.getTeamLabel() != null && !team.getTeamLabel().isEmpty()) {
                    teamsBuilder.add(team.getTeamLabel());
                }
            }
            JsonArray teamsArray = teamsBuilder.build();
            if (!teamsArray.isEmpty()) {
                componentJson.add("teams", teamsArray);
            }
        }
        
        return componentJson.build();
    }

    /**
     * Turns a stored property string into the JSON value to emit. null becomes JSON null, any case
     * of "true" or "false" becomes the boolean literal, and everything else stays a string, so
     * "8080" stays "8080" and "yes" stays "yes".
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
        // Routes the string through a throwaway object to obtain it as a JsonString value.
        return Json.createObjectBuilder().add("temp", value).build().get("temp");
    }

    /**
     * Reads "secure" as a boolean and returns false when the object or key is missing or null. A
     * string value counts only if it equals "true" in any case. For "secure": 1, getBoolean
     * throws, safeGetString yields "1", and the result is false.
     */
    public static boolean getSecureFlagSafe(JsonObject obj) {
        if (obj == null || !obj.containsKey("secure") || obj.isNull("secure")) {
            return false;
        }

        try {
            return obj.getBoolean("secure");
        } catch (Exception e) {
            return "true".equalsIgnoreCase(DataTransformationUtil.safeGetString(obj, "secure"));
        }
    }

    /**
     * Gives strings without their quotes, booleans as "true"/"false", null or missing as "", and
     * numbers, objects and arrays as their JSON text, so the number 5 becomes "5". It never
     * returns null, which safeGetString relies on.
     */
    public static String jsonValueToString(JsonValue val) {
        if (val == null) {
            return "";
        }
        
        switch (val.getValueType()) {
            case STRING:
                return ((JsonString)val).getString();
            case TRUE:
                return "true";
            case FALSE:
                return "false";
            case NULL:
                return "";
            default:
                return val.toString();
        }
    }
}
