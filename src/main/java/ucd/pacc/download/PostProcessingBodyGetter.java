package ucd.pacc.download;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Moves a script's body out of its JSON into a .js file and replaces the body with the file's
 * relative path.
 */
public class PostProcessingBodyGetter {
    // Define the file extension constant
    public static final String JS_EXTENSION = ".js";
    public static final String SCRIPT_FILE_PREFIX = "scriptFile/" ;

    /**
     * Processes the input JSON string, converting the script body to a file and updating the JSON object.
     *
     * @param inputJsonString The input JSON string.
     * @param dir The output directory for script files.
     * @return The updated JsonObject.
     * @throws JSONException If there is a problem parsing or manipulating the JSON.
     */
    public static JSONObject getFinalContent(String inputJsonString, String dir) throws JSONException {
        JSONObject inputJsonObject = new JSONObject(inputJsonString);
        JSONObject outputJsonObject = new JSONObject();

        if (inputJsonObject.has("name")) {
            outputJsonObject.put("name", inputJsonObject.getString("name"));
        }

        if (inputJsonObject.has("body")) {
            // A body without a name throws JSONException here. For dir "proc" and name "deploy",
            // the stored path is "scriptFile/proc/deploy.js" on a system where the separator is
            // '/'. Keys other than name and body are not copied.
            writeScriptBodyToFile(inputJsonObject.getString("body"), inputJsonObject.getString("name"), dir);
            outputJsonObject.put("body", SCRIPT_FILE_PREFIX + dir + File.separator + inputJsonObject.getString("name") + JS_EXTENSION);
        }

        return outputJsonObject;
    }

    /**
     * Writes the given body content to a .js file.
     *
     * @param scriptBody The content to write to the file.
     * @param scriptName The script's name.
     * @param dir The directory to output the file.
     */
    private static void writeScriptBodyToFile(String scriptBody, String scriptName, String dir) {
        // Ensure the directory exists, create it if it doesn't
        File outputDir = new File(dir);
        if (!outputDir.exists()) {
            // The result of mkdirs is not checked. A failure shows up when the FileWriter opens.
            outputDir.mkdirs(); // Create the directory if it does not exist
        }

        String fileName = scriptName + JS_EXTENSION;
        Path basePath = Paths.get(dir).toAbsolutePath().normalize();
        Path outputPath = basePath.resolve(fileName).normalize();
        // This rejects names that escape dir. For example, "../x" resolves to a sibling of dir and
        // throws before anything is written.
        if (!outputPath.startsWith(basePath) || outputPath.equals(basePath)) {
            throw new IllegalArgumentException("Script name resolves outside the output directory: " + scriptName);
        }
        String fullOutputPath = outputPath.toString();

        try (BufferedReader bufferedReader = new BufferedReader(new StringReader(scriptBody));
             FileWriter fileWriter = new FileWriter(fullOutputPath)) {

            // Write the content to the file
            String line;
            // readLine splits on \n, \r or \r\n. Every line is written with \n, so output line
            // endings become LF and the file always ends with a newline.
            while ((line = bufferedReader.readLine()) != null) {
                fileWriter.write(line);
                fileWriter.write("\n"); // Write newline to the output file
            }

        } catch (IOException e) {
            // I/O failures are rethrown unchecked, since the method declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }
}
