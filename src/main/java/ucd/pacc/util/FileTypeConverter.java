/*
 * Converts JSON text to YAML text and back by parsing it with Jackson into generic maps and lists
 * and writing that tree out in the other format. writeJsonOrYaml writes a javax.json object either
 * as YAML (for the type "yml" or "yaml" in any case) or as pretty-printed JSON for any other type,
 * null included.
 */
package ucd.pacc.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;

public class FileTypeConverter {

    public static String jsonToYaml(String jsonString) throws IOException {
        ObjectMapper jsonMapper = new ObjectMapper();
        Object jsonData = jsonMapper.readValue(jsonString, Object.class);

        ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
        return yamlMapper.writeValueAsString(jsonData);
    }

    public static String yamlToJson(String yamlString) throws IOException {
        ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
        Object yamlData = yamlMapper.readValue(yamlString, Object.class);

        ObjectMapper jsonMapper = new ObjectMapper();
        return jsonMapper.writeValueAsString(yamlData);
    }

    public static void writeJsonOrYaml(JsonObject jsonObject, BufferedWriter writer, String outputFileType) throws IOException {
        if ("yml".equalsIgnoreCase(outputFileType) || "yaml".equalsIgnoreCase(outputFileType)) {
            // The object is rendered to JSON text and then converted, and the caller's writer is
            // left open.
            writer.write(jsonToYaml(jsonObject.toString()));
        } else {
            Map<String,Object> options = new HashMap<>();
            options.put(JsonGenerator.PRETTY_PRINTING, true);
            JsonWriterFactory factory = Json.createWriterFactory(options);
            // Closing the JsonWriter also closes the underlying writer, so after a JSON write the
            // caller's BufferedWriter is closed, unlike after a YAML write.
            try (JsonWriter jsonWriter = factory.createWriter(writer)) {
                jsonWriter.writeObject(jsonObject);
            }
        }
    }
}
