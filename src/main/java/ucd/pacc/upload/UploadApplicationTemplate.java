/*
 * Converts an application template between raw JSON and the ApplicationTemplate model for upload.
 * loadApplicationTemplateData reads the incoming object, validateForUpload checks the result, and
 * buildPayload writes the upload JSON. buildPayload needs a non-null name, so it should follow
 * validation. Nothing here prints to standard error: malformed settings or tag requirements
 * surface as the JSON library's own exceptions.
 */
package ucd.pacc.upload;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import ucd.pacc.download.PropertyDefinitionBuilder;
import ucd.pacc.model.Team;
import ucd.pacc.model.config.ApplicationTemplate;
import ucd.pacc.util.DataTransformationUtil;
import ucd.pacc.util.JsonUtil;

public class UploadApplicationTemplate {

    public ApplicationTemplate loadApplicationTemplateData(final JsonObject raw) {
        // raw must be non-null. A missing name becomes "", which validateForUpload later rejects.
        final ApplicationTemplate template = new ApplicationTemplate(raw.getString("name", ""));

        template.description = raw.getString("description", "");
        template.useWizard = raw.getBoolean("useWizard", false);

        if (raw.containsKey("settings") && !raw.isNull("settings")) {
            final JsonObject settings = raw.getJsonObject("settings");
            template.enforceCompleteSnapshots = settings.getBoolean("enforceCompleteSnapshots", false);
            // Here a missing onlyChangedVersions defaults to false.
            template.onlyChangedVersions = settings.getBoolean("onlyChangedVersions", false);
        }

        // A missing scheme is stored as "", which buildPayload treats as absent.
        template.notificationSchemeName = raw.getString("notificationSchemeName", "");

        // Extract tag requirements
        template.tagRequirements = extractTagRequirements(raw);

        // Extract team mappings
        template.teamMappings = DataTransformationUtil.extractTeams(raw);

        // Extract property definitions
        final PropertyDefinitionBuilder propertyDefinitionBuilder = new PropertyDefinitionBuilder();
        final JsonUtil jsonUtil = new JsonUtil();
        // build reads definitions from the properties key and yields a stream, which is collected
        // into a list on the template. buildPayload does not emit these definitions.
        template.propDefs = propertyDefinitionBuilder
            .build(raw, jsonUtil, "properties")
            .collect(Collectors.toList());

        return template;
    }

    public JsonObject buildPayload(final ApplicationTemplate template) {
        final JsonObjectBuilder root = Json.createObjectBuilder();
        // template.name is written as is. A null name would make JsonObjectBuilder.add throw, so
        // validateForUpload should run first.
        root.add("name", template.name);
        root.add("description", template.description != null ? template.description : "");
        root.add("useWizard", template.useWizard);
        root.add("enforceCompleteSnapshots", template.enforceCompleteSnapshots);
        root.add("onlyChangedVersions", template.onlyChangedVersions);

        // Add notificationScheme if present
        if (template.notificationSchemeName != null && !template.notificationSchemeName.isEmpty()) {
            // The output key is notificationScheme, while the input key read on load is
            // notificationSchemeName.
            root.add("notificationScheme", template.notificationSchemeName);
        }

        // Add tagRequirements
        if (!template.tagRequirements.isEmpty()) {
            final JsonArrayBuilder tagReqArray = Json.createArrayBuilder();
            for (final ApplicationTemplate.ComponentTagRequirement tagReq : template.tagRequirements) {
                final JsonObjectBuilder tagReqObj = Json.createObjectBuilder();
                // The value read from the input key tag is written under name, and the type is
                // written by its API name.
                tagReqObj.add("name", tagReq.tagName != null ? tagReq.tagName : "");
                tagReqObj.add("number", tagReq.number);
                tagReqObj.add("type", tagReq.type.getApiName());
                tagReqArray.add(tagReqObj);
            }
            root.add("tagRequirements", tagReqArray);
        }

        // Add teamMappings if present
        if (template.teamMappings != null && !template.teamMappings.isEmpty()) {
            final JsonArrayBuilder teamsArray = Json.createArrayBuilder();
            for (final Team team : template.teamMappings) {
                final JsonObjectBuilder teamObj = Json.createObjectBuilder();
                // A team without a label still adds an empty object, so the array keeps one entry
                // per team.
                if (team.getTeamLabel() != null && !team.getTeamLabel().isEmpty()) {
                    teamObj.add("teamLabel", team.getTeamLabel());
                }
                teamsArray.add(teamObj);
            }
            root.add("teamMappings", teamsArray);
        }

        return root.build();
    }

    public void validateForUpload(final ApplicationTemplate template) {
        if (template == null) {
            throw new IllegalArgumentException("Application template configuration payload is empty. "
                + "Cannot proceed with upload.");
        }

        // Whitespace-only names fail the same way as missing ones.
        if (template.name == null || template.name.trim().isEmpty()) {
            throw new IllegalArgumentException("Application template name is required. Please provide a valid "
                + "'name' field in the JSON configuration.");
        }
    }

    private static List<ApplicationTemplate.ComponentTagRequirement> extractTagRequirements(final JsonObject raw) {
        final List<ApplicationTemplate.ComponentTagRequirement> requirements = new ArrayList<>();

        // Only a missing key short-circuits. A JSON-null tagRequirements reaches getJsonArray,
        // which throws ClassCastException.
        if (!raw.containsKey("tagRequirements")) {
            return requirements;
        }

        for (final JsonValue val : raw.getJsonArray("tagRequirements")) {
            // Each element must be an object; any other value throws ClassCastException out of the
            // loader.
            final JsonObject obj = (JsonObject) val;
            final String tagName = obj.getString("tag", "");
            final int number = obj.getInt("number", 0);
            final String typeStr = obj.getString("type", "");

            // Entries missing tag or type are dropped, while a missing number becomes 0. For
            // example, an entry with tag "web" and some type but no number is kept with number 0,
            // while an entry with only tag "web" is skipped.
            if (!tagName.isEmpty() && !typeStr.isEmpty()) {
                final ApplicationTemplate.ComponentTagRequirementType type
                    = ApplicationTemplate.ComponentTagRequirementType.fromString(typeStr);
                requirements.add(new ApplicationTemplate.ComponentTagRequirement(tagName, number, type));
            }
        }

        return requirements;
    }
}
