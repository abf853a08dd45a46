/*
 * Reads a component's API JSON into a Component model and writes that model out. Loading calls
 * readBaseAttributes first, then fills up to three lists of property definitions through
 * PropertyDefinitionBuilder, then property sheets via mapPropSheets, then tags, teams and process
 * names. Writing is fully handed to ComponentSerializer and FileTypeConverter.
 */
package ucd.pacc.download;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import ucd.pacc.ComponentHandler;
import ucd.pacc.model.config.Component;
import ucd.pacc.model.config.PropSheet;
import ucd.pacc.model.config.Property;
import ucd.pacc.util.ComponentSerializer;
import ucd.pacc.util.DataTransformationUtil;
import ucd.pacc.util.FileTypeConverter;
import ucd.pacc.util.JsonUtil;

public class DownloadComponent extends ComponentHandler {

    /**
     * These are the API keys for the environment, resource and version property definition lists.
     */
    public static final String ENV_PROPS = "envPropDefs";
    public static final String RESOURCES_PROPS = "resPropDefs";
    public static final String VERSION_PROPS = "versionPropDefs";


    /**
     * Parses JSON retrieved from api and maps to Component Model
     *
     * @param raw JSON data from the API
     * @return Component model
     */
    public Component loadComponentDataFromApi(JsonObject raw) {
        Component component = new Component();

        readBaseAttributes(raw, component);

        PropertyDefinitionBuilder propertyDefinitionBuilder = new PropertyDefinitionBuilder();
        JsonUtil jsonUtil = new JsonUtil();
        // Each definition list is replaced only when its key is present; an absent key leaves the
        // model's initial value.
        if(raw.containsKey(ENV_PROPS)) {
            component.envPropDefs = propertyDefinitionBuilder.build(raw, jsonUtil, ENV_PROPS).collect(Collectors.toList());
        }

        if(raw.containsKey(RESOURCES_PROPS)) {
            component.resPropDefs = propertyDefinitionBuilder.build(raw, jsonUtil, RESOURCES_PROPS).collect(Collectors.toList());
        }

        if(raw.containsKey(VERSION_PROPS)) {
            component.versionPropDefs = propertyDefinitionBuilder.build(raw, jsonUtil, VERSION_PROPS).collect(Collectors.toList());
        }

        // Properties
        mapPropSheets(raw, component);
        component.tags = DataTransformationUtil.extractTags(raw);
        component.teamMappings = DataTransformationUtil.extractTeams(raw);
        component.processes = DataTransformationUtil.extractProcessNames(raw);

        return component;
    }

    /**
     * Builds one PropSheet per entry of propSheetGroup.propSheets and appends it to
     * component.propSheetGroup; a missing or null group, or a missing sheet array, adds nothing.
     */
    private static void mapPropSheets(JsonObject raw, Component component) {
        if (raw.containsKey("propSheetGroup") && !raw.isNull("propSheetGroup")) {
            JsonObject group = raw.getJsonObject("propSheetGroup");
            JsonArray sheets = group.getJsonArray("propSheets");
            if (sheets == null) {
                return;
            }
            for (JsonValue v : sheets) {
                // Every sheet and property entry is cast to JsonObject without a type check, so
                // the arrays must contain objects only.
                JsonObject s = (JsonObject) v;
                PropSheet sheet = new PropSheet();
                // Missing string fields default to empty strings and a missing secure flag to
                // false; a sheet with no properties array is still added with no properties.
                sheet.name = s.getString("name", "");
                JsonArray props = s.getJsonArray("properties");
                if (props != null) {
                    for (JsonValue pv : props) {
                        JsonObject p = (JsonObject) pv;
                        Property prop = new Property(
                                p.getString("name", ""),
                                p.getString("value", ""),
                                p.getString("description", ""),
                                p.getBoolean("secure", false)
                        );
                        sheet.properties.add(prop);
                    }
                }
                component.propSheetGroup.add(sheet);

            }
        }
    }

    public void writeComponentConfigToFile(Component component, String outputFileType, BufferedWriter writer) throws IOException {
        // ComponentSerializer builds the whole JSON object, and outputFileType picks JSON or YAML
        // output.
        FileTypeConverter.writeJsonOrYaml(ComponentSerializer.serialize(component), writer, outputFileType);
    }
}
