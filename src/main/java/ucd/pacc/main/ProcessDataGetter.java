/*
 * Loads a process definition file once into a JSON object and derives upload metadata from it. The
 * constructor reads and parses the file eagerly. getProcessMetaData then inspects the cached JSON
 * to choose a ProcessType, a DeployServerApi upload method reference and a parent name, and
 * finally reads the mandatory process name. Read, parse and missing-name failures are all rethrown
 * as RuntimeException with a message naming the file or field.
 */
package ucd.pacc.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.http.DeployServerApi;
import ucd.pacc.util.FileTypeConverter;

public class ProcessDataGetter {

    /**
     * Parsed once in the constructor and never replaced, so repeated metadata calls do not re-read
     * the file.
     */
    private final JSONObject processJson;

    ProcessDataGetter(final String fileName) {
        this.processJson = getProcessJsonFromInputFile(new File(fileName));
    }

    /**
     * Returns a new ProcessMetaData on each call, filled entirely from the cached JSON.
     */
    ProcessMetaData getProcessMetaData() {
        final ProcessMetaData data = new ProcessMetaData();
        setUploadMethod(data);
        return data;
    }

    /**
     * The branches are tried in a fixed order and the first key present wins. A file containing
     * both an application and a component key is treated as an application process. The lowercased
     * text of each ProcessType is the JSON key looked up, and its value is cast to String as the
     * parent name. Template types reuse the upload methods of their non-template counterparts.
     * External approval and generic processes get no parent name. Generic is the fallback when no
     * key matches.
     */
    void setUploadMethod(final ProcessMetaData data) {
        if (getValueFromJson(ProcessType.APPLICATION.toString().toLowerCase()).isPresent()) {
            data.setProcessType(ProcessType.APPLICATION);
            data.setUploadMethod(DeployServerApi::putApplicationProcess);
            final String parentName = (String) getValueFromJson(ProcessType.APPLICATION.toString().toLowerCase()).get();
            data.setParentName(parentName);
        } else if (getValueFromJson(ProcessType.COMPONENT.toString().toLowerCase()).isPresent()) {
            data.setProcessType(ProcessType.COMPONENT);
            data.setUploadMethod(DeployServerApi::putComponentProcess);
            final String parentName = (String) getValueFromJson(ProcessType.COMPONENT.toString().toLowerCase()).get();
            data.setParentName(parentName);
        } else if (getValueFromJson(ProcessType.APPLICATION_TEMPLATE.toString().toLowerCase()).isPresent()) {
            data.setProcessType(ProcessType.APPLICATION_TEMPLATE);
            data.setUploadMethod(DeployServerApi::putApplicationProcess);
            final String parentName = (String) getValueFromJson(ProcessType.APPLICATION_TEMPLATE.toString().toLowerCase()).get();
            data.setParentName(parentName);
        } else if (getValueFromJson(ProcessType.COMPONENT_TEMPLATE.toString().toLowerCase()).isPresent()) {
            data.setProcessType(ProcessType.COMPONENT_TEMPLATE);
            data.setUploadMethod(DeployServerApi::putComponentProcess);
            final String parentName = (String) getValueFromJson(ProcessType.COMPONENT_TEMPLATE.toString().toLowerCase()).get();
            data.setParentName(parentName);
        } else if (getValueFromJson(ProcessType.EXTERNAL_APPROVAL.toString().toLowerCase()).isPresent()) {
            data.setProcessType(ProcessType.EXTERNAL_APPROVAL);
            data.setUploadMethod(DeployServerApi::putExternalApprovalProcess);
        } else {
            data.setProcessType(ProcessType.GENERIC);
            data.setUploadMethod(DeployServerApi::putGenericProcess);
        }
        // The name is read after the type is chosen, so a file without "process-name" still fails
        // here even though a type was picked.
        data.setProcessName(getMandatoryValueFromJson());
    }

    private JSONObject getProcessJsonFromInputFile(final File processFile) {
        final StringBuilder sb = new StringBuilder();
        // The lines are joined without separators, which is enough for JSON but would merge YAML
        // lines. That is why the YAML branch re-reads the raw bytes instead of using this buffer.
        try (final BufferedReader reader = new BufferedReader(new FileReader(processFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            // The test is a substring match on the whole path, not on the extension. For example,
            // "/data/yaml/p.json" contains "yaml" and is parsed as YAML.
            if (processFile.toString().contains("yml") || processFile.toString().contains("yaml")) {
                final String ymlToJsonString = FileTypeConverter.yamlToJson(new String(Files.readAllBytes(Paths.get(processFile.toString()))));
                return new JSONObject(ymlToJsonString);
            }
            return new JSONObject(sb.toString());
        } catch (final IOException e) {
            throw new RuntimeException("Unable to read process information from file " + processFile.getAbsolutePath());
        } catch (final JSONException e) {
            throw new RuntimeException("Unable to construct a JSON structure from " + processFile.getName());
        }
    }

    /**
     * Jettison's get throws JSONException for a missing key, and that exception is turned into an
     * empty Optional. Any key that is present, whatever its value, yields a present Optional.
     */
    private Optional<Object> getValueFromJson(final String key) {
        try {
            return Optional.of(processJson.get(key));
        } catch (final JSONException e) {
            return Optional.empty();
        }
    }

    /**
     * The first catch covers a missing key. The general catch covers a value that is not a String.
     * For example, "process-name": 5 fails the cast with ClassCastException and produces the
     * String-format message.
     */
    private String getMandatoryValueFromJson() {
        try {
            return (String) processJson.get("process-name");
        } catch (final JSONException e) {
            throw new RuntimeException("Field process-name not found in input json file");
        } catch (final Exception e) {
            throw new RuntimeException("Field process-name is expected in String format in input json process file");
        }
    }
}
