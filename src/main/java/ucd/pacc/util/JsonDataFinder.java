/*
 * Lookups on Jettison JSON in which most failures are fatal: unparsable text, a bad array index or
 * a missing string key all go through ErrorHandler.printErrorAndExit. findDataInJson is the
 * exception, reporting an absent path as an empty Optional. It parses the text again on every
 * call, so nothing is cached between lookups.
 */
package ucd.pacc.util;

import java.util.Optional;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads values out of JSON text by simple dotted paths such as "$.extendedSecurity.teams". Values
 * come back as Jettison gives them: String, Boolean, a number, JSONObject or JSONArray.
 */
public final class JsonDataFinder {

    /**
     * Removed by length only, so every path must begin with "$."; the first two characters are
     * dropped without being checked.
     */
    private static final String ROOT = "$.";

    private JsonDataFinder() {
    }

    /**
     * Empty when a key on the path is missing, when a step on the way is not an object, or when
     * the value is JSON null. Text that is not a JSON object ends the program.
     */
    public static Optional<Object> findDataInJson(String jsonText, String path) {
        Object current;
        try {
            current = new JSONObject(jsonText);
        } catch (JSONException e) {
            ErrorHandler.printErrorAndExit("Unable to read JSON data: " + e.getMessage());
            // Never reached, because printErrorAndExit ends the JVM; Java still needs the method
            // to return here or current to be assigned.
            return Optional.empty();
        }
        // For "$.extendedSecurity.teams" the keys are "extendedSecurity" and then "teams". A key
        // that itself contains a dot cannot be addressed.
        for (String key : path.substring(ROOT.length()).split("\\.")) {
            // isNull is true for a missing key as well as for JSON null.
            if (!(current instanceof JSONObject) || ((JSONObject) current).isNull(key)) {
                return Optional.empty();
            }
            // opt returns the raw value, so the next pass may find a JSONArray or a String and
            // return empty.
            current = ((JSONObject) current).opt(key);
        }
        return Optional.of(current);
    }

    /**
     * The object at the index; an index out of range or a value that is not an object ends the
     * program.
     */
    public static JSONObject getJsonFromJsonArray(JSONArray array, int index) {
        try {
            return array.getJSONObject(index);
        } catch (JSONException e) {
            ErrorHandler.printErrorAndExit("Unable to get JSON object at index " + index + " in " + array);
            // Never reached, because printErrorAndExit ends the JVM.
            return null;
        }
    }

    /**
     * The value of the key as a string; a missing key ends the program.
     */
    public static String getStringFromJson(JSONObject object, String key) {
        try {
            return object.getString(key);
        } catch (JSONException e) {
            ErrorHandler.printErrorAndExit("Unable to get '" + key + "' from " + object);
            return null;
        }
    }
}
