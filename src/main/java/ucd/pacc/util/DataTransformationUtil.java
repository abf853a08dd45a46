/*
 * Converts between model objects and loosely shaped JSON, in which a field may be a
 * comma-separated string, an array of strings or an array of objects. Every reader trims entries
 * and drops blanks. Teams are deduplicated by label plus role across all the keys they may sit
 * under. safeGetString is the shared lenient reader: it returns "" for missing or null keys and
 * turns non-string values into text through ComponentSerializer.jsonValueToString. The serialize
 * helpers join lists with ", ", which splitCommaSeparated reads back.
 */
package ucd.pacc.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import ucd.pacc.model.Team;
import ucd.pacc.model.config.Property;
import ucd.pacc.model.config.Tag;

public class DataTransformationUtil {

    private DataTransformationUtil() {}

    /**
     * Items are joined as they are, so ["a", "b"] becomes "a, b". A null item becomes "null".
     */
    public static String serializeAsCommaSeparated(List<String> items) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        return String.join(", ", items);
    }

    /**
     * Tags whose name is null or blank are dropped, and the rest are joined without trimming:
     * names "x", " ", "y" give "x, y".
     */
    public static String serializeTagsAsCommaSeparated(List<Tag> tags) {
        if (tags == null || tags.isEmpty()) {
            return "";
        }
        return tags.stream()
                .map(tag -> tag.name)
                .filter(name -> name != null && !name.trim().isEmpty())
                .collect(Collectors.joining(", "));
    }

    /**
     * raw must not be null. A string value is split on commas. An array takes its string elements
     * and the "name" of its object elements. Any other value type, such as a number, gives an
     * empty list.
     */
    public static List<String> extractFromStringOrArray(JsonObject raw, String fieldName) {
        List<String> result = new ArrayList<>();
        
        if (!raw.containsKey(fieldName) || raw.isNull(fieldName)) {
            return result;
        }
        
        JsonValue value = raw.get(fieldName);
        
        if (value.getValueType() == JsonValue.ValueType.STRING) {
            return splitCommaSeparated(raw.getString(fieldName));
        } else if (value.getValueType() == JsonValue.ValueType.ARRAY) {
            JsonArray arr = raw.getJsonArray(fieldName);
            for (JsonValue v : arr) {
                if (v.getValueType() == JsonValue.ValueType.OBJECT) {
                    JsonObject obj = (JsonObject)v;
                    String name = safeGetString(obj, "name");
                    if (name != null && !name.trim().isEmpty()) {
                        result.add(name.trim());
                    }
                } else if (v.getValueType() == JsonValue.ValueType.STRING) {
                    JsonString str = (JsonString)v;
                    String strValue = str.getString();
                    if (strValue != null && !strValue.trim().isEmpty()) {
                        result.add(strValue.trim());
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Returns an empty list for a null object. With no keys given, it searches three default
     * locations. Keys are processed in order with one shared seen-set, so the first occurrence
     * wins: a teamMappings entry {"teamLabel":"A"} and a "teams" string "A" both produce the key
     * "A|", and only the teamMappings one is kept.
     */
    public static List<Team> extractTeams(JsonObject raw, String... keys) {
        if (raw == null) {
            return new ArrayList<>();
        }
        if (keys == null || keys.length == 0) {
            keys = new String[]{"teamMappings", "teams", "extendedSecurity.teams"};
        }

        List<Team> teams = new ArrayList<>();
        Set<String> seenTeamKeys = new LinkedHashSet<>();

        for (String key : keys) {
            // A dotted key addresses a field inside a nested object
            if (key.contains(".")) {
                // Splits once only, so "extendedSecurity.teams" reads "teams" inside
                // "extendedSecurity", and "a.b.c" looks for a literal "b.c" key inside "a". The
                // outer value must be a JSON object.
                String[] parts = key.split("\\.", 2);
                if (raw.containsKey(parts[0]) && !raw.isNull(parts[0])) {
                    JsonObject nested = raw.getJsonObject(parts[0]);
                    extractTeamsFromField(nested, parts[1], teams, seenTeamKeys);
                }
            } else {
                extractTeamsFromField(raw, key, teams, seenTeamKeys);
            }
        }

        return teams;
    }

    /**
     * Appends to teams and records keys in seenTeamKeys, both of which the caller owns. A string
     * value yields label-only teams keyed "label|". Object entries are keyed by label and role, so
     * the same label with two roles gives two teams. Object labels are used untrimmed, so " A" and
     * "A" count as different.
     */
    private static void extractTeamsFromField(JsonObject raw, String key, List<Team> teams, Set<String> seenTeamKeys) {
        if (!raw.containsKey(key) || raw.isNull(key)) {
            return;
        }

        JsonValue value = raw.get(key);

        if (value.getValueType() == JsonValue.ValueType.STRING) {
            String teamsString = raw.getString(key);
            if (teamsString != null && !teamsString.trim().isEmpty()) {
                for (String teamLabel : teamsString.split(",")) {
                    String trimmed = teamLabel.trim();
                    if (!trimmed.isEmpty()) {
                        String teamKey = trimmed + "|";
                        if (seenTeamKeys.add(teamKey)) {
                            Team team = new Team();
                            team.setTeamLabel(trimmed);
                            teams.add(team);
                        }
                    }
                }
            }
        } else if (value.getValueType() == JsonValue.ValueType.ARRAY) {
            JsonArray teamsArray = raw.getJsonArray(key);
            for (JsonValue val : teamsArray) {
                if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                    JsonObject tObj = (JsonObject) val;
                    String teamLabel = safeGetString(tObj, "teamLabel");
                    String resourceRoleLabel = safeGetString(tObj, "resourceRoleLabel");

                    if (teamLabel != null && !teamLabel.trim().isEmpty()) {
                        String teamKey = teamLabel + "|" + (resourceRoleLabel != null ? resourceRoleLabel : "");
                        if (seenTeamKeys.add(teamKey)) {
                            Team team = new Team();
                            team.setTeamLabel(teamLabel);
                            team.setTeamId(safeGetString(tObj, "teamId"));
                            team.setResourceTypeId(safeGetString(tObj, "resourceTypeId"));
                            team.setResourceTypeName(safeGetString(tObj, "resourceTypeName"));
                            team.setResourceRoleLabel(resourceRoleLabel);
                            teams.add(team);
                        }
                    }
                } else if (val.getValueType() == JsonValue.ValueType.STRING) {
                    String teamLabel = ((JsonString) val).getString().trim();
                    if (!teamLabel.isEmpty()) {
                        String teamKey = teamLabel + "|";
                        if (seenTeamKeys.add(teamKey)) {
                            Team team = new Team();
                            team.setTeamLabel(teamLabel);
                            teams.add(team);
                        }
                    }
                }
            }
        }
    }

    /**
     * raw must not be null. A string is split on commas, an array accepts objects with "name" and
     * plain strings, and any other type gives an empty list.
     */
    public static List<Tag> extractTags(JsonObject raw) {
        if (!raw.containsKey("tags") || raw.isNull("tags")) {
            return new ArrayList<>();
        }
        
        JsonValue tagsValue = raw.get("tags");
        
        if (tagsValue.getValueType() == JsonValue.ValueType.STRING) {
            return extractTagsFromString(raw.getString("tags"));
        } else if (tagsValue.getValueType() == JsonValue.ValueType.ARRAY) {
            return extractTagsFromArray(raw.getJsonArray("tags"));
        }
        
        return new ArrayList<>();
    }

    private static List<Tag> extractTagsFromString(String tagsString) {
        List<Tag> tags = new ArrayList<>();
        List<String> tagNames = splitCommaSeparated(tagsString);
        
        for (String tagName : tagNames) {
            tags.add(new Tag(tagName));
        }
        
        return tags;
    }

    private static List<Tag> extractTagsFromArray(JsonArray tagsArray) {
        List<Tag> tags = new ArrayList<>();
        
        if (tagsArray == null || tagsArray.isEmpty()) {
            return tags;
        }
        
        for (JsonValue val : tagsArray) {
            if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonObject tagObj = (JsonObject)val;
                extractTagFromObject(tagObj, tags);
            } else if (val.getValueType() == JsonValue.ValueType.STRING) {
                JsonString tagValue = (JsonString)val;
                extractTagFromString(tagValue, tags);
            }
        }
        
        return tags;
    }

    private static void extractTagFromObject(JsonObject tagObj, List<Tag> tags) {
        String tagName = safeGetString(tagObj, "name");
        if (tagName != null && !tagName.trim().isEmpty()) {
            tags.add(new Tag(tagName.trim()));
        }
    }

    private static void extractTagFromString(JsonString tagValue, List<Tag> tags) {
        String tagName = tagValue.getString();
        if (tagName != null && !tagName.trim().isEmpty()) {
            tags.add(new Tag(tagName.trim()));
        }
    }

    public static List<String> extractProcessNames(JsonObject raw) {
        List<String> processNames = new ArrayList<>();
        
        if (raw == null || !raw.containsKey("processes") || raw.isNull("processes")) {
            return processNames;
        }
        
        // A "processes" value that is not an array makes getJsonArray throw. The exception is
        // caught here, a warning is printed, and the result is an empty list.
        try {
            JsonArray processesArray = raw.getJsonArray("processes");
            if (processesArray != null) {
                for (JsonValue val : processesArray) {
                    if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                        JsonObject processObj = (JsonObject)val;
                        String name = processObj.getString("name", "");
                        if (!name.trim().isEmpty()) {
                            processNames.add(name.trim());
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Warning: Failed to extract process names: " + e.getMessage());
        }
        
        return processNames;
    }

    /**
     * Non-object elements are skipped silently. The mapper sees the objects in array order, and a
     * null array gives an empty list.
     */
    public static <T> List<T> parseJsonArray(JsonArray jsonArray, Function<JsonObject, T> mapper) {
        if (jsonArray == null) {
            return new ArrayList<>();
        }

        List<T> result = new ArrayList<>();
        for (JsonValue value : jsonArray) {
            if (value.getValueType() == JsonValue.ValueType.OBJECT) {
                result.add(mapper.apply((JsonObject) value));
            }
        }
        return result;
    }

    /**
     * Each top-level key becomes one Property, and its value must be a JSON object. "secure"
     * counts only when it is a JSON boolean: getBoolean with a default returns false for a string
     * "true", unlike getSecureFlagSafe.
     */
    public static List<Property> extractPropertiesFromObject(JsonObject propertiesJson) {
        List<Property> result = new ArrayList<>();
        if (propertiesJson == null) {
            return result;
        }
        
        for (String key : propertiesJson.keySet()) {
            JsonObject propObj = propertiesJson.getJsonObject(key);
            if (propObj != null) {
                Property property = new Property();
                property.name = key;
                property.value = safeGetString(propObj, "value");
                property.description = safeGetString(propObj, "description");
                property.secure = propObj.getBoolean("secure", false);
                result.add(property);
            }
        }
        
        return result;
    }

    /**
     * Empty pieces are dropped after trimming, so " a, ,b " gives ["a", "b"], and a blank input
     * gives an empty list.
     */
    private static List<String> splitCommaSeparated(String input) {
        if (input == null || input.trim().isEmpty()) {
            return new ArrayList<>();
        }
        
        List<String> result = new ArrayList<>();
        for (String item : input.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Never returns null. A missing key, a null value or a null object gives "". Values that are
     * not strings are rendered by jsonValueToString, so a number 3 gives "3" and true gives
     * "true".
     */
    public static String safeGetString(JsonObject obj, String key) {
        if (obj == null || !obj.containsKey(key) || obj.isNull(key)) {
            return "";
        }
        try {
            return obj.getString(key);
        } catch (Exception e) {
            return ComponentSerializer.jsonValueToString(obj.get(key));
        }
    }
}
