package ucd.pacc.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * Generic helpers for extracting named entities from JSON arrays and
 * serializing them back to JSON.
 */
public class NamedEntityExtractor {

    /**
     * Extract entities from JSON array with null safety and error handling.
     * Generic method that works for any entity type.
     *
     * @param raw JSON object containing the array field
     * @param fieldName Name of the JSON field to extract
     * @param factory Function to create entity instances from JSON objects
     * @return List of extracted entities (never null, may be empty)
     */
    public static <T> List<T> extractEntities(JsonObject raw, String fieldName,
                                             Function<JsonObject, T> factory) {
        // The list is returned even on failure, holding whatever was gathered before the error.
        var entities = new ArrayList<T>();

        if (raw == null) {
            return entities;
        }

        // A missing field and a JSON-null field both mean no entities, not an error.
        if (!raw.containsKey(fieldName) || raw.isNull(fieldName)) {
            return entities;
        }

        try {
            // A field that is present but not an array throws here. The outer catch logs it and
            // the empty list is returned.
            var array = raw.getJsonArray(fieldName);
            if (array == null || array.isEmpty()) {
                return entities;
            }

            for (var val : array) {
                try {
                    // Elements that are not objects, such as strings or numbers, are skipped
                    // without a warning.
                    if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                        var obj = (JsonObject) val;
                        var entity = factory.apply(obj);
                        // A factory may return null to drop an element. The remaining entities
                        // keep their source order.
                        if (entity != null) {
                            entities.add(entity);
                        }
                    }
                } catch (Exception e) {
                    System.err.println("Warning: Failed to extract individual " + fieldName + " entity: " + e.getMessage());
                    // Continue with other entities
                }
            }
        } catch (Exception e) {
            System.err.println("Warning: Failed to extract " + fieldName + " from JSON: " + e.getMessage());
        }

        return entities;
    }

    /**
     * Extract entity names directly (for simple cases where only names are needed).
     *
     * @param raw JSON object containing the array field
     * @param fieldName Name of the JSON field to extract
     * @return List of entity names (never null, may be empty)
     */
    public static List<String> extractNames(JsonObject raw, String fieldName) {
        var names = new ArrayList<String>();

        if (raw == null) {
            return names;
        }

        if (!raw.containsKey(fieldName) || raw.isNull(fieldName)) {
            return names;
        }

        try {
            var array = raw.getJsonArray(fieldName);
            if (array == null || array.isEmpty()) {
                return names;
            }

            for (var val : array) {
                try {
                    if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                        var obj = (JsonObject) val;
                        var name = DataTransformationUtil.safeGetString(obj, "name");
                        // Whitespace-only names are dropped, but the names that are kept are
                        // stored untrimmed.
                        if (name != null && !name.trim().isEmpty()) {
                            names.add(name);
                        }
                    }
                } catch (Exception e) {
                    System.err.println("Warning: Failed to extract name from " + fieldName + ": " + e.getMessage());
                    // Continue with other entities
                }
            }
        } catch (Exception e) {
            System.err.println("Warning: Failed to extract names from " + fieldName + ": " + e.getMessage());
        }

        return names;
    }

    /**
     * Serialize entities to JSON array (reverse operation).
     * Generic method that works for any entity type.
     *
     * @param entities List of entities to serialize
     * @param extractor Function to extract the field value from each entity
     * @return JsonArray containing the serialized entities
     */
    public static <T> JsonArray serializeToJson(List<T> entities, Function<T, String> extractor) {
        var array = Json.createArrayBuilder();

        if (entities == null || entities.isEmpty()) {
            return array.build();
        }

        for (T entity : entities) {
            try {
                // Each entity becomes an object with a single "name" field. A null or blank value
                // drops the entity, so the array can be shorter than the list. For example, values
                // "a", " " and null give [{"name":"a"}].
                var name = extractor.apply(entity);
                if (name != null && !name.trim().isEmpty()) {
                    var obj = Json.createObjectBuilder();
                    obj.add("name", name);
                    array.add(obj);
                }
            } catch (Exception e) {
                System.err.println("Warning: Failed to serialize entity: " + e.getMessage());
                // Continue with other entities
            }
        }

        return array.build();
    }

    /**
     * Serialize entities to JSON array with custom field builder.
     * For entities that need more than just a "name" field.
     *
     * @param entities List of entities to serialize
     * @param serializer Function that adds fields to JsonObjectBuilder for each entity
     * @return JsonArray containing the serialized entities
     */
    public static <T> JsonArray serializeToJsonCustom(List<T> entities, BiConsumer<T, JsonObjectBuilder> serializer) {
        var array = Json.createArrayBuilder();

        if (entities == null || entities.isEmpty()) {
            return array.build();
        }

        for (T entity : entities) {
            try {
                var obj = Json.createObjectBuilder();
                serializer.accept(entity, obj);
                // The builder is added only after the serializer returns, so an entity whose
                // serializer throws leaves nothing partial behind. A serializer that adds no
                // fields yields {}.
                array.add(obj);
            } catch (Exception e) {
                System.err.println("Warning: Failed to serialize entity: " + e.getMessage());
                // Continue with other entities
            }
        }

        return array.build();
    }

    /**
     * Extracts team labels from the teamMappings array.
     *
     * @param raw JSON object containing teamMappings
     * @return List of team label strings
     */
    public static List<String> extractTeamLabels(JsonObject raw) {
        // Follows the same rules as extractNames, with the array fixed to "teamMappings" and the
        // value read from "teamLabel".
        var labels = new ArrayList<String>();

        if (raw == null) {
            return labels;
        }

        if (!raw.containsKey("teamMappings") || raw.isNull("teamMappings")) {
            return labels;
        }

        try {
            var teams = raw.getJsonArray("teamMappings");
            if (teams == null || teams.isEmpty()) {
                return labels;
            }

            for (var val : teams) {
                try {
                    if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                        var teamObj = (JsonObject) val;
                        var label = DataTransformationUtil.safeGetString(teamObj, "teamLabel");
                        if (label != null && !label.trim().isEmpty()) {
                            labels.add(label);
                        }
                    }
                } catch (Exception e) {
                    System.err.println("Warning: Failed to extract team label: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            System.err.println("Warning: Failed to extract team labels: " + e.getMessage());
        }

        return labels;
    }
}
