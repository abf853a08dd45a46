/*
 * Converts an application configuration between raw JSON and the Application model and back.
 * readCacJson reads the incoming object field by field and hands properties and webhooks to
 * private extractors. validateForUpload then checks the required name, and createPayload writes
 * the model as a flatter upload JSON. Failures detected here are printed to standard error and
 * thrown as IllegalArgumentException, so callers see one exception type. The class has no fields,
 * so one instance can serve any number of calls.
 */
package ucd.pacc.upload;

import java.util.List;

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
import ucd.pacc.util.DataTransformationUtil;
import ucd.pacc.util.processconfiguration.WebhookFactory;

public class UploadApplication {

    /**
     * Validate and map raw JSON into an Application.
     */
    public Application readCacJson(final JsonObject raw) {
        // A null payload is rejected up front because every later step dereferences raw.
        if (raw == null) {
            String errorMsg = "Application JSON payload is null. Please provide a valid JSON configuration.";
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        final Application application = new Application();
        application.name = DataTransformationUtil.safeGetString(raw, "name");
        application.description = DataTransformationUtil.safeGetString(raw, "description");
        // An absent useWizard reads as false.
        application.useWizard = raw.getBoolean("useWizard", false);

        // settings is optional, but when present it must be an object, otherwise getJsonObject
        // throws ClassCastException, which is converted below. Missing flags default differently:
        // enforceCompleteSnapshots to false and onlyChangedVersions to true.
        if (raw.containsKey("settings") && !raw.isNull("settings")) {
            try {
                final JsonObject settings = raw.getJsonObject("settings");
                application.enforceCompleteSnapshots = settings.getBoolean("enforceCompleteSnapshots", false);
                application.onlyChangedVersions = settings.getBoolean("onlyChangedVersions", true);
            } catch (final ClassCastException e) {
                String errorMsg = "Invalid structure for 'settings'. Expected a JSON object with boolean fields "
                    + "'enforceCompleteSnapshots' and 'onlyChangedVersions'. Error: " + e.getMessage();
                System.err.println(errorMsg);
                throw new IllegalArgumentException(errorMsg, e);
            }
        }

        // The input key notificationSchemeName is stored in the model field notificationScheme,
        // and createPayload writes it back under the same key.
        application.notificationScheme = DataTransformationUtil.safeGetString(raw, "notificationSchemeName");

        // Extract properties as Property objects
        try {
            // extractProperties already prints and throws IllegalArgumentException for a
            // non-object element. That exception is caught and re-wrapped here, so its message
            // carries this prefix plus the extractor's own text, and it is printed twice.
            extractProperties(raw, application);
        } catch (final Exception e) {
            String errorMsg = "Failed to parse 'properties' array: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }

        // Extract array fields
        application.components = DataTransformationUtil.extractFromStringOrArray(raw, "components");
        application.environments = DataTransformationUtil.extractFromStringOrArray(raw, "environments");
        application.processes = DataTransformationUtil.extractFromStringOrArray(raw, "processes");

        application.teamMappings = DataTransformationUtil.extractTeams(raw);
        application.tagMappings = DataTransformationUtil.extractTags(raw);
        // Unlike properties, webhook failures are not re-wrapped, so only the extractor's own
        // message is printed and thrown.
        extractWebhooks(raw, application);

        return application;
    }

    /**
     * Validate required fields before upload.
     */
    public void validateForUpload(final Application application) {
        if (application == null) {
            String errorMsg = "Application configuration payload is empty. Cannot proceed with upload.";
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        // trim() makes a whitespace-only name count as missing, so a name of "  " is rejected just
        // like null.
        if (application.name == null || application.name.trim().isEmpty()) {
            String errorMsg = "Missing required field: 'name' for application. Please ensure the JSON contains "
                + "a non-empty 'name' field.";
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

    }

    /**
     * Convert an Application object into a JsonObject payload suitable for upload.
     *
     * @param config The application configuration
     * @return JsonObject payload ready for API submission
     */
    public JsonObject createPayload(final Application config) {
        // The two flags read from the nested settings object are written as root-level fields.
        // Properties, components, environments, processes and tag mappings read by readCacJson are
        // not written into this payload.
        final JsonObjectBuilder root = Json.createObjectBuilder();
        // Null name and description become empty strings because JsonObjectBuilder.add rejects
        // null values.
        root.add("name", config.name != null ? config.name : "");
        root.add("description", config.description != null ? config.description : "");
        root.add("enforceCompleteSnapshots", config.enforceCompleteSnapshots);
        root.add("onlyChangedVersions", config.onlyChangedVersions);

        // Add notificationSchemeName if present
        if (config.notificationScheme != null && !config.notificationScheme.trim().isEmpty()) {
            root.add("notificationSchemeName", config.notificationScheme);
        }

        // teamMappings must be non-null here because serializeTeamLabels iterates it directly. The
        // key is always written, even as an empty array.
        root.add("teamMappings", serializeTeamLabels(config.teamMappings));

        // Add useWizard field
        root.add("useWizard", config.useWizard);

        // Add webhooks array if present
        if (config.webhooks != null && !config.webhooks.isEmpty()) {
            root.add("webhooks", serializeWebhooks(config.webhooks));
        }

        return root.build();
    }

    /**
     * Extracts properties from the raw JSON array.
     * Only JSON objects are accepted as elements.
     *
     * @param raw         The raw JSON object
     * @param application The application object to populate
     */
    private void extractProperties(final JsonObject raw, final Application application) {
        // An absent or JSON-null properties key leaves application.properties untouched.
        if (!raw.containsKey("properties") || raw.isNull("properties")) {
            return;
        }

        try {
            // getJsonArray throws ClassCastException when properties is not an array, and the
            // catch below turns that into IllegalArgumentException.
            final JsonArray props = raw.getJsonArray("properties");
            for (final JsonValue v : props) {
                // Any non-object element fails the whole parse instead of being skipped.
                if (v.getValueType() == JsonValue.ValueType.OBJECT) {
                    final JsonObject p = (JsonObject) v;
                    application.properties.add(createProperty(p));
                } else {
                    String errorMsg = "Invalid element in 'properties' array. Expected JSON objects with "
                        + "'name', 'value', 'description', and 'secure' fields, but got: " + v.getValueType();
                    System.err.println(errorMsg);
                    throw new IllegalArgumentException(errorMsg);
                }
            }
        } catch (final ClassCastException e) {
            String errorMsg = "Invalid structure for 'properties'. Expected a JSON array of property objects. "
                + "Error: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }

    /**
     * Missing name, value or description are read through safeGetString, and secure defaults to
     * false when absent.
     */
    private static Property createProperty(final JsonObject p) {
        return new Property(
            DataTransformationUtil.safeGetString(p, "name"),
            DataTransformationUtil.safeGetString(p, "value"),
            DataTransformationUtil.safeGetString(p, "description"),
            p.getBoolean("secure", false)
        );
    }

    /**
     * Serializes team labels to JSON array.
     * Extracts only the teamLabel field from each team.
     */
    private JsonArray serializeTeamLabels(final List<Team> teams) {
        final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        // Teams whose label is null or empty are dropped rather than written as empty objects, and
        // no other Team field is written. For labels "dev", "" and null the result is
        // [{"teamLabel":"dev"}].
        for (final Team team : teams) {
            final JsonObjectBuilder teamObj = Json.createObjectBuilder();
            if (team.getTeamLabel() != null && !team.getTeamLabel().isEmpty()) {
                teamObj.add("teamLabel", team.getTeamLabel());
                arrayBuilder.add(teamObj);
            }
        }
        return arrayBuilder.build();
    }

    /**
     * Serialize application webhooks to JSON array using toUploadJsonObject.
     */
    private JsonArray serializeWebhooks(final List<ApplicationWebhook> webhooks) {
        final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (final ApplicationWebhook webhook : webhooks) {
            // The list order is kept in the output array.
            arrayBuilder.add(webhook.toUploadJsonObject());
        }
        return arrayBuilder.build();
    }

    /**
     * Extracts webhooks from the raw JSON array.
     * Uses WebhookFactory to build ApplicationWebhook objects from JSON.
     */
    private void extractWebhooks(final JsonObject raw, final Application application) {
        // Absent or JSON-null webhooks leave application.webhooks untouched.
        if (!raw.containsKey("webhooks") || raw.isNull("webhooks")) {
            return;
        }
        try {
            final JsonArray webhooks = raw.getJsonArray("webhooks");
            for (final JsonValue val : webhooks) {
                // Unlike extractProperties, non-object elements are skipped silently, so an array
                // holding one object, a string and a number yields one webhook.
                if (val.getValueType() ==  JsonValue.ValueType.OBJECT) {
                    final JsonObject webhookObj = (JsonObject) val;
                    application.webhooks.add(WebhookFactory.buildApplicationWebhookFromJson(webhookObj));
                }
            }
        } catch (final ClassCastException e) {
            String errorMsg = "Invalid structure for 'webhooks'. Expected a JSON array of webhook objects. "
                + "Error: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }
}
