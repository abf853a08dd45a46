/*
 * Converts an application between the JSON returned by the API and the document written to disk.
 * loadApplicationDataFromApi copies scalar fields, properties, component and environment names,
 * teams, tags, processes and webhooks into an Application model, with addWebhooks handling the
 * webhook array. writeApplicationConfigToFile takes such a model, builds one JSON object with
 * defaults for missing values, and hands it to FileTypeConverter to emit as JSON or YAML. The two
 * methods share no state, and the written shape differs from the API shape, for example the
 * snapshot flags are nested under their own settings key.
 */
package ucd.pacc.download;

import java.io.BufferedWriter;
import java.io.IOException;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import ucd.pacc.model.Team;
import ucd.pacc.model.config.Application;
import ucd.pacc.model.config.ApplicationWebhook;
import ucd.pacc.model.config.Property;
import ucd.pacc.model.config.Tag;
import ucd.pacc.util.ComponentSerializer;
import ucd.pacc.util.DataTransformationUtil;
import ucd.pacc.util.FileTypeConverter;
import ucd.pacc.util.NamedEntityExtractor;
import ucd.pacc.util.processconfiguration.WebhookFactory;

public class DownloadApplication {

    public Application loadApplicationDataFromApi(JsonObject raw) {
        Application application = new Application();
        application.name = DataTransformationUtil.safeGetString(raw, "name");
        application.description = DataTransformationUtil.safeGetString(raw, "description");

        // Read app settings if available
        if (raw.containsKey("enforceCompleteSnapshots")) {
            // The containsKey guard matters because JsonObject.getBoolean without a default throws
            // when the key is absent; a present non-boolean value still throws ClassCastException.
            application.enforceCompleteSnapshots = raw.getBoolean("enforceCompleteSnapshots");
        }
        if (raw.containsKey("onlyChangedVersions")) {
            application.onlyChangedVersions = raw.getBoolean("onlyChangedVersions");
        }
        
        // Read notification scheme if available
        if(raw.containsKey("notificationSchemeName")) {
            application.notificationScheme = DataTransformationUtil.safeGetString(raw, "notificationSchemeName");
        }

        // Use wizard flag
        if (raw.containsKey("useWizard")) {
            application.useWizard = raw.getBoolean("useWizard");
        }

        // Properties within propSheet
        if (raw.containsKey("propSheet") && !raw.isNull("propSheet")) {
            // propSheet is read only when present and not JSON null, since getJsonObject on a null
            // value would throw ClassCastException.
            JsonObject propSheet = raw.getJsonObject("propSheet");
            if (propSheet.containsKey("properties") && !propSheet.isNull("properties")) {
                JsonArray props = propSheet.getJsonArray("properties");
                for (JsonValue val : props) {
                    // Entries of the properties array that are not objects are skipped silently;
                    // each object becomes one Property appended to application.properties in array
                    // order.
                    if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                        JsonObject p = (JsonObject) val;
                        application.properties.add(new Property(
                                DataTransformationUtil.safeGetString(p, "name"),
                                DataTransformationUtil.safeGetString(p, "value"),
                                DataTransformationUtil.safeGetString(p, "description"),
                                ComponentSerializer.getSecureFlagSafe(p)));
                    }
                }
            }
        }

        // Components
        application.components = NamedEntityExtractor.extractNames(raw, "components");

        // Environments
        application.environments = NamedEntityExtractor.extractNames(raw, "environments");

        // Team mappings
        application.teamMappings = DataTransformationUtil.extractTeams(raw);

        // Tags mappings
        application.tagMappings = DataTransformationUtil.extractTags(raw);

        // Processes
        application.processes = DataTransformationUtil.extractProcessNames(raw);

        // Webhooks
        addWebhooks(raw, application);

        return application;
    }

    /**
     * Appends one ApplicationWebhook per object entry of the webhooks array, built by
     * WebhookFactory; non-object entries are ignored and a missing or null array leaves the list
     * untouched.
     */
    private void addWebhooks(JsonObject raw, Application application){
        // Webhooks
        if (raw.containsKey("webhooks") && !raw.isNull("webhooks")) {

            JsonArray webhooks = raw.getJsonArray("webhooks");
            for (JsonValue val : webhooks) {

                if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                    JsonObject webhookObj = (JsonObject) val;

                    application.webhooks.add(WebhookFactory.buildApplicationWebhookFromJson(webhookObj));
                }
            }

        }
    }

    public void writeApplicationConfigToFile(Application config, String outputFileType, BufferedWriter writer)
            throws IOException {

        JsonObjectBuilder root = Json.createObjectBuilder();
        
        // Essential fields
        root.add("type", "application");
        // Null name and description become empty strings, so both keys always appear in the
        // output.
        root.add("name", config.name != null ? config.name : "");
        root.add("description", config.description != null ? config.description : "");
        root.add("useWizard", config.useWizard);
        
        // Application settings
        JsonObjectBuilder settings = Json.createObjectBuilder();
        // The two snapshot flags are nested under a settings object, whereas the API data carries
        // them at the top level.
        settings.add("enforceCompleteSnapshots", config.enforceCompleteSnapshots);
        settings.add("onlyChangedVersions", config.onlyChangedVersions);
        root.add("settings", settings);

        root.add("notificationSchemeName", config.notificationScheme != null ? config.notificationScheme : "");

        // Properties as array
        JsonArrayBuilder propsArray = Json.createArrayBuilder();
        if (config.properties != null) {
            for (Property p : config.properties) {
                JsonObjectBuilder propObj = Json.createObjectBuilder();
                // Each property needs a non-null name, since JsonObjectBuilder.add rejects a null
                // value; a null value field is written as an empty string and an empty description
                // is left out.
                propObj.add("name", p.name);
                propObj.add("value", (p.value != null) ? p.value : "");
                if (p.description != null && !p.description.isEmpty()) {
                    propObj.add("description", p.description);
                }
                propObj.add("secure", p.secure);
                propsArray.add(propObj);
            }
        }
        // The properties array is always written, empty when config.properties is null or empty.
        root.add("properties", propsArray);

        // Components, environments and processes as comma-separated values
        root.add("components", DataTransformationUtil.serializeAsCommaSeparated(config.components));
        root.add("environments", DataTransformationUtil.serializeAsCommaSeparated(config.environments));
        root.add("processes", DataTransformationUtil.serializeAsCommaSeparated(config.processes));

        // Teams
        if (config.teamMappings != null && !config.teamMappings.isEmpty()) {
            JsonArrayBuilder teamsBuilder = Json.createArrayBuilder();
            for (Team team : config.teamMappings) {
                // Blank labels are dropped and the teams key is added only if something remains;
                // for labels "" and "Ops" the output is teams: ["Ops"], and with only blank labels
                // the key is absent.
                if (team.getTeamLabel() != null && !team.getTeamLabel().isEmpty()) {
                    teamsBuilder.add(team.getTeamLabel());
                }
            }
            JsonArray teamsArray = teamsBuilder.build();
            if (!teamsArray.isEmpty()) {
                root.add("teams", teamsArray);
            }
        }

        // Tags
        if (config.tagMappings != null && !config.tagMappings.isEmpty()) {
            JsonArrayBuilder tagsBuilder = Json.createArrayBuilder();
            for (Tag tag : config.tagMappings) {
                // Tags follow the same rule as teams: only non-empty names are written, and the
                // tags key is omitted when none survive.
                if (tag.name != null && !tag.name.isEmpty()) {
                    tagsBuilder.add(tag.name);
                }
            }
            JsonArray tagsArray = tagsBuilder.build();
            if (!tagsArray.isEmpty()) {
                root.add("tags", tagsArray);
            }
        }

        // Webhooks
        if(!config.webhooks.isEmpty()) {
            // Webhooks are written only when the list has entries, each converted by its own
            // toJsonObject.
            JsonArrayBuilder webhooksBuilder = Json.createArrayBuilder();
            for (ApplicationWebhook webhook : config.webhooks) {
                webhooksBuilder.add(webhook.toJsonObject());
            }
            root.add("webhooks", webhooksBuilder);
        }

        // outputFileType picks the format in which FileTypeConverter writes the finished object to
        // the caller's writer.
        FileTypeConverter.writeJsonOrYaml(root.build(), writer, outputFileType);
    }

}
