/*
 * Walks a process-design JSON object step by step and finds steps that have a plugin key and a
 * non-blank properties.scriptBody. For each of these it writes the script to a file under the
 * given directory, then replaces the body with "scriptFile/" followed by the file path. File names
 * join the parent name, process name and step name with hyphens, with spaces and double quotes
 * escaped as %20 and %22. The extension comes from the plugin name. Every step, changed or not, is
 * put into a new result object under its original key.
 */
package ucd.pacc.download;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ScriptExtractor {

    public static final String SCRIPT_BODY = "scriptBody";
    public static final String PROPERTIES = "properties";
    public static final String SPACE_AS_HEX="%20";
    public static final String QUOTE_AS_HEX="%22";
    public static final String SCRIPT_FILE_PREFIX="scriptFile/";
    private final String processName;
    private final String parentName;
    /**
     * Maps the plugin names Shell and Groovy to .sh and .groovy. The map is unmodifiable, and
     * getFileName falls back to .txt for any other plugin.
     */
    private static final Map<String, String> PLUGIN_EXTENSION_MAP;

    static {

        final  Map<String, String> map = new HashMap<>();
        map.put("Shell", ".sh");
        map.put("Groovy", ".groovy");
        PLUGIN_EXTENSION_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * An empty parentName is replaced with "Generic". A null parentName throws
     * NullPointerException at isEmpty.
     */
    ScriptExtractor(String processName, String parentName){
        this.processName = processName;
        if(parentName.isEmpty()){
            this.parentName ="Generic";
        }else{
            this.parentName = parentName;
        }
    }
    /**
     * Each step value is cast to JSONObject, so a non-object step throws ClassCastException, which
     * is not caught here. JSON and Jackson exceptions are rethrown as RuntimeException and end the
     * whole walk.
     */
    public JSONObject extractScriptFilesFromProcessDesignJson(JSONObject processSteps, String dir) {
        Iterator<String> keys = processSteps.keys();
        JSONObject resultJson = new JSONObject();
        while (keys.hasNext()) {
            String stepName = keys.next();
            try {
                // Get the value from the json.
                JSONObject stepJson = (JSONObject) getValueFromJson(stepName,processSteps);
                if (isStepPluginType(stepJson)) {
                    // Get optional script body in the plugin type step.
                    Optional<String> scriptBodyInPluginStep = getOptionalScriptBody(stepJson);
                    // A missing or whitespace-only script body leaves the step untouched.
                    if (scriptBodyInPluginStep.isPresent() && !scriptBodyInPluginStep.get().trim().isEmpty()) {
                        // Write the script body to a file.
                        writeScriptBodyToFile(scriptBodyInPluginStep.get(), stepName, dir,stepJson);
                        // replace the file name in step
                        updateFileNameInStep(dir+ File.separator+ getFileName(stepName,stepJson), stepJson);
                    }
                }
                // add the processed step json to the result json.
                resultJson.put(stepName, stepJson);
            } catch (JSONException | JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
        return resultJson;


    }

    protected void updateFileNameInStep(String fileName, JSONObject stepJson) throws JSONException {
        JSONObject pluginProperties = (JSONObject) getValueFromJson(PROPERTIES, stepJson);
        pluginProperties.put(SCRIPT_BODY, SCRIPT_FILE_PREFIX + fileName);
        stepJson.put(PROPERTIES, pluginProperties);
    }

    /**
     * The file name is resolved against the absolute, normalised directory and must stay strictly
     * inside it. A step name containing a separator or ".." that escapes the directory, or a name
     * that resolves to the directory itself, throws IllegalArgumentException.
     */
    protected void writeScriptBodyToFile(String scriptBody, String stepName, String dir, JSONObject stepJson) {
        // Create the directory if it does not exist.
        File outputDir = new File(dir);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        String fileName = getFileName(stepName, stepJson);
        Path basePath = Paths.get(dir).toAbsolutePath().normalize();
        Path outputPath = basePath.resolve(fileName).normalize();
        if (!outputPath.startsWith(basePath) || outputPath.equals(basePath)) {
            throw new IllegalArgumentException("Script file name resolves outside the output directory: " + fileName);
        }
        String fullOutputPath = Paths.get(dir, fileName).toString();

        // The body is copied line by line and each line is ended with "\n". CRLF endings therefore
        // become LF, and a final newline is always present, so "a\r\nb" is written as "a\nb\n".
        try (BufferedReader reader = new BufferedReader(new StringReader(scriptBody))) {
            try (FileWriter out = new FileWriter(fullOutputPath)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.write(line);
                    out.write("\n");
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected String getFileName(String stepName, JSONObject stepJson){
        // A step without a plugin key gives "", which is not in the map, so its file gets .txt.
        String pluginType = stepJson.optString("plugin", "");
        String extension = PLUGIN_EXTENSION_MAP.getOrDefault(pluginType, ".txt");
        return replaceSpacesAndQuotes(this.parentName)  + "-" + replaceSpacesAndQuotes(this.processName) + "-" + replaceSpacesAndQuotes(stepName) + extension;
    }

    /**
     * A missing properties object propagates JSONException, while a missing scriptBody inside it
     * gives Optional.empty().
     */
    protected Optional<String> getOptionalScriptBody(JSONObject stepJson) throws JSONException, JsonProcessingException {
        final JSONObject pluginProperties = (JSONObject) getValueFromJson(PROPERTIES, stepJson);
        try{
            return  Optional.of(pluginProperties.getString(SCRIPT_BODY));
        }catch(JSONException e){
            return  Optional.empty();
        }
    }

    private Optional<Object> getOptionalValueFromJson(String key, JSONObject json)  {
        try{
            return Optional.of(getValueFromJson(key,json));
        }catch(JSONException e){
            return Optional.empty();
        }
    }

    private Object getValueFromJson(String key, JSONObject json) throws JSONException{
            return json.get(key);
    }

    /**
     * Only the presence of the plugin key is checked; its value is not inspected.
     */
    protected boolean isStepPluginType(JSONObject stepJson) {
        return getOptionalValueFromJson("plugin",stepJson).isPresent();
    }

    /**
     * Only spaces and double quotes are escaped, so `my "x" step` becomes `my%20%22x%22%20step`. A
     * null input is returned as null.
     */
    public String replaceSpacesAndQuotes(String input) {
        if (input == null) {
            return null;
        }
        return input.replace(" ", SPACE_AS_HEX)
                .replace("\"", QUOTE_AS_HEX);
    }


}
