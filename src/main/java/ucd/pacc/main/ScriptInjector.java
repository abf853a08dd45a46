package ucd.pacc.main;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Optional;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/*
    Script Injector will take a json containing scriptFile plugin paths and flatten these scripts into a scriptBody JSON
    Expectations of plugin JSON -
    1. plugin json object is nested in a parent JSON of step objects:
        {
            "stepObject1": {
                ...step details,
                "plugin" : {whatever exists here},
                ...step details,
            },
            "stepObject2" {
                ...same as step 1...same as step 1...same as step 1...
            }
        }
    2. The plugin JSON object will have a "properties" field, which will be a key-value JSON object
    3. One or more of the plugin properties will be a path to a scriptFile which will be of the format "scriptFile/some/path" where the absolute
    or relative path to follow "scriptFile" must point to a valid file location.
 */

public class ScriptInjector {
    final static String SCRIPT_FILE = "scriptFile";
    final static String PROPERTIES = "properties";
    final static String SPACE_AS_HEX = "%20";
    /**
     * Skips "scriptFile" plus one separator character: "scriptFile/run.sh" yields "run.sh".
     */
    final static int FILENAME_BEGIN_INDEX = SCRIPT_FILE.length() + 1;
    private Path basePath;

    public ScriptInjector(Path basePath) {
        this.basePath=basePath;
    }

    public ScriptInjector() {
        new ScriptInjector(null);
    }

    /**
     *
     * @param processSteps
     *          JSON form of current process.
     * @return
     *          JSON key-value pair replacing any field value starting with "scriptFile" with the script body; fails if the file can not be found.
     */
    public JSONObject injectScriptFilesIntoProcessDesignJson(JSONObject processSteps) {
        // Builds a new object with the same step names. Steps without a "plugin" key are copied
        // unchanged, and plugin steps get their properties rewritten.
        Iterator<String> keys = processSteps.keys();
        JSONObject resultJson = new JSONObject();
        while(keys.hasNext()) {
            String stepName = keys.next();
            try {
                // Every top-level value must be a JSON object, otherwise the cast throws
                // ClassCastException.
                JSONObject stepJson = (JSONObject) getValueFromJson(stepName, processSteps);
                if( isStepPluginType(stepJson)) {
                    stepJson = getAllScriptFilesContentAndUpdatePropertyObject(stepJson);
                }
                resultJson.put(stepName, stepJson);
            } catch (JSONException | JsonProcessingException e) {
                // Checked JSON errors are wrapped as unchecked, so one bad step stops the whole
                // injection.
                throw new RuntimeException(e);
            }

        }
        return resultJson;
    }

    /**
     * Replaces every plugin property value that points to a script file with the content of that file
     * @param stepJson
     *          plugin step JSON
     * @return
     *          the updated step JSON
     * @throws JSONException
     *          if the step JSON is not as expected
     * @throws JsonProcessingException
     */
    JSONObject getAllScriptFilesContentAndUpdatePropertyObject(JSONObject stepJson) throws JSONException, JsonProcessingException {
        JSONObject pluginProperties = (JSONObject) getValueFromJson(PROPERTIES, stepJson);
        try {
            Iterator<String> keysIterator = pluginProperties.keys();
            while( keysIterator.hasNext() ) {
                String pluginPropertyKey = keysIterator.next();
                // Every property value must be a string. A number or nested object throws
                // ClassCastException, which the JSONException handler does not catch.
                String pluginPropertyValue = (String) pluginProperties.get(pluginPropertyKey);
                // Only values beginning with the prefix are replaced. All other properties keep
                // their value.
                if(pluginPropertyValue.startsWith(SCRIPT_FILE)) {
                    pluginProperties.put(pluginPropertyKey, extractScriptBodyFromFile(pluginPropertyValue));
                }
            }
            stepJson.put(PROPERTIES, pluginProperties);
        } catch (JSONException e ) {
            // Rethrown with a message that names the plugin step JSON as the source.
            throw new JSONException("Something is wrong with the plugin step JSON: " + e.getMessage());
        }
        return stepJson;
    }

    /**
     *
     * @param scriptPath
     *      absolute or relative location of the script file
     * @return
     *      the body of the whole file as a String
     */
    public String extractScriptBodyFromFile(String scriptPath) {
        String scriptFileName = getResolvedScriptFile(scriptPath);
        StringBuilder scriptBody = new StringBuilder();
        // FileReader decodes with the platform default charset.
        try(BufferedReader reader = new BufferedReader(new FileReader(scriptFileName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops the original line endings and every line, including the last,
                // gets "\n": a file "a\r\nb" reads as "a\nb\n".
                scriptBody.append(line).append("\n");
            }
        } catch ( IOException e) {
            throw new RuntimeException(e);
        }
        return scriptBody.toString();
    }

    /**
     * Resolves the script file as given, then against the base path, then against the working directory
     * @param scriptPathInJson
     *          script path value from the JSON, starting with "scriptFile"
     * @return
     *          path of an existing script file
     */
    protected String getResolvedScriptFile(String scriptPathInJson) {
        String scriptFileName = scriptPathInJson.substring(FILENAME_BEGIN_INDEX); // skips the "scriptFile" prefix and the separator after it

        // Tried first as given, i.e. absolute or relative to the working directory.
        if ( Files.exists(Paths.get(scriptFileName) ) ) {
            return scriptFileName;
        }

        // Then relative to the base path, when one was given.
        if( this.basePath!=null ) {
            Path scriptFilePath = basePath.resolve(scriptFileName);
            if (Files.exists(scriptFilePath))  {
                return scriptFilePath.toString();
            }
        }

        // The last attempt resolves the whole value, prefix included, against the working
        // directory: "scriptFile/x.sh" looks for ./scriptFile/x.sh.
        Path workingDirScriptPath = Paths.get((new File("")).getAbsolutePath()).resolve(scriptPathInJson);
        if ( Files.exists(workingDirScriptPath) ) {
            return workingDirScriptPath.toString();
        }

        // If all three lookups fail, this throws unchecked with the JSON value in the message.
        throw new RuntimeException("Unable to resolve Script file: " + scriptPathInJson);
    }


    /**
     * Get a value specified by a key from a JSON
     * @param key
     * @param json
     * @return
     *      value wrapped in an Optional
     */
    protected Optional<Object> getOptionalValueFromJson(String key, JSONObject json) {
        try {
            return Optional.of(getValueFromJson(key, json));
        } catch (JSONException e) {
            // A missing key gives an empty Optional instead of an exception.
            return Optional.empty();
        }
    }

    /**
     * Get a value specified by a key from a JSON
     * @param key
     * @param json
     * @return
     *      value
     */
    protected Object getValueFromJson(String key, JSONObject json) throws JSONException {
        return json.get(key);
    }

    /**
     * Checks if JSON is of type "plugin"
     * @param stepJson
     *          Expects a json containing a plugin property
     * @return
     *          true if the JSON has a "plugin" value
     */
    protected boolean isStepPluginType(JSONObject stepJson) {
        // Only the presence of "plugin" is checked. Any value under it counts.
        return getOptionalValueFromJson("plugin", stepJson).isPresent();
    }

    /**
     *
     * @param input
     * @return
     *        String with spaces replaced with "%20"
     */
    public String replaceSpaces(String input) {
        // null passes through as null. Only the space character is replaced, unlike the \s
        // encoding elsewhere, so tabs stay.
        if (input == null) {
            return null;
        }
        return input.replace(" ", SPACE_AS_HEX);
    }
}
