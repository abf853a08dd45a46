/*
 * Reads the "tags" field of a javax.json object into a list of Tag objects. The field can be a
 * comma-separated string or an array whose elements are strings or objects with a name field.
 * Names are trimmed and blank ones dropped. The method never returns null: errors are printed to
 * stderr, and whatever tags were collected before the error are returned.
 */
package ucd.pacc.download;

import java.util.ArrayList;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonObject;

import ucd.pacc.model.config.Tag;
import ucd.pacc.util.DataTransformationUtil;

/**
 * Utility class to extract tags from JSON objects
 */
public class TagExtractor {
    
    public static List<Tag> extractTags(JsonObject raw) {
        List<Tag> tags = new ArrayList<>();
        
        // A missing key or a JSON null gives an empty list.
        if (!raw.containsKey("tags") || raw.isNull("tags")) {
            return tags;
        }
        
        try {
            // Handle both comma-separated string and array formats
            javax.json.JsonValue tagsValue = raw.get("tags");
            
            if (tagsValue.getValueType() == javax.json.JsonValue.ValueType.STRING) {
                // If it's a string, treat it as a comma-separated list
                String tagsString = raw.getString("tags");
                if (tagsString != null && !tagsString.trim().isEmpty()) {
                    // Empty segments are skipped after trimming, so "a, b,,c " gives the tags a, b
                    // and c.
                    String[] tagNames = tagsString.split(",");
                    for (String tagName : tagNames) {
                        String trimmed = tagName.trim();
                        if (!trimmed.isEmpty()) {
                            tags.add(new Tag(trimmed));
                        }
                    }
                }
                return tags;
            } else if (tagsValue.getValueType() == javax.json.JsonValue.ValueType.ARRAY) {
                JsonArray tagsArray = raw.getJsonArray("tags");
                
                if (tagsArray != null && !tagsArray.isEmpty()) {
                    for (javax.json.JsonValue tagValue : tagsArray) {
                        // Each element has its own try block, so one bad element is logged and
                        // skipped without stopping the rest. Elements that are neither objects nor
                        // strings are ignored without a warning.
                        try {
                            if (tagValue.getValueType() == javax.json.JsonValue.ValueType.OBJECT) {
                                JsonObject tagObj = (JsonObject) tagValue;
                                String tagName = DataTransformationUtil.safeGetString(tagObj, "name");
                                // A null or blank name is dropped. Duplicate names are not merged,
                                // so each one adds its own Tag.
                                if (tagName != null && !tagName.trim().isEmpty()) {
                                    tags.add(new Tag(tagName.trim()));
                                }
                            } else if (tagValue.getValueType() == javax.json.JsonValue.ValueType.STRING) {
                                String tagName = ((javax.json.JsonString) tagValue).getString();
                                if (tagName != null && !tagName.trim().isEmpty()) {
                                    tags.add(new Tag(tagName.trim()));
                                }
                            }
                        } catch (Exception e) {
                            System.err.println("Warning: Failed to extract individual tag: " + e.getMessage());
                        }
                    }
                }
            }
            
        } catch (Exception e) {
            System.err.println("Warning: Failed to extract tags from JSON: " + e.getMessage());
        }
        
        return tags;
    }
}
