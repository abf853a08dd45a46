/*
 * Maps an application template between the API's JSON and the document written to disk.
 * loadApplicationTemplateDataFromApi copies flags and the caller-supplied notification scheme
 * name, then delegates property definitions to PropertyDefinitionBuilder and uses two private
 * helpers for environment template names and tag requirements.
 * writeApplicationTemplateConfigToFile builds the output object from such a model and writes it as
 * JSON or YAML. resolveNotificationSchemeName is a separate static step that yields a scheme name
 * a caller can pass in when loading.
 */
package ucd.pacc.download;

import static ucd.pacc.constants.ApplicationTemplateConstants.*;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import ucd.pacc.constants.ApplicationTemplateConstants;
import ucd.pacc.model.config.ApplicationTemplate;
import ucd.pacc.util.DataTransformationUtil;
import ucd.pacc.util.FileTypeConverter;
import ucd.pacc.util.JsonUtil;

public class DownloadApplicationTemplate {

    /**
     * Parses JSON retrieved from api and maps to ApplicationTemplate Model
     * 
     * @param raw JSON data from the API
     * @param resolvedNotificationSchemeName notification scheme name to store, or null for none
     * @return ApplicationTemplate model
     */
    public ApplicationTemplate loadApplicationTemplateDataFromApi(JsonObject raw,
            String resolvedNotificationSchemeName) {
        // The template name goes through the constructor; the remaining fields are assigned
        // afterwards.
        ApplicationTemplate template = new ApplicationTemplate(
                DataTransformationUtil.safeGetString(raw, NAME));
        template.description = DataTransformationUtil.safeGetString(raw, DESCRIPTION);
        if (raw.containsKey(USE_WIZARD)) {
            // getBoolean with a false default means a present but non-boolean value reads as false
            // instead of throwing.
            template.useWizard = raw.getBoolean(USE_WIZARD, false);
        }
        if (raw.containsKey(ENFORCE_COMPLETE_SNAPSHOTS)) {
            template.enforceCompleteSnapshots = raw.getBoolean(ENFORCE_COMPLETE_SNAPSHOTS, false);
        }
        if (raw.containsKey(ONLY_CHANGED_VERSIONS)) {
            template.onlyChangedVersions = raw.getBoolean(ONLY_CHANGED_VERSIONS, false);
        }
        // The scheme name comes from the caller, not from raw; null is stored as an empty string.
        template.notificationSchemeName = resolvedNotificationSchemeName != null ? resolvedNotificationSchemeName : "";

        PropertyDefinitionBuilder propertyDefinitionBuilder = new PropertyDefinitionBuilder();
        JsonUtil jsonUtil = new JsonUtil();
        // propDefs is replaced only when the key exists, so otherwise the model keeps whatever
        // value the ApplicationTemplate constructor gave it.
        if (raw.containsKey(PROP_DEFS)) {
            template.propDefs = propertyDefinitionBuilder.build(raw, jsonUtil, PROP_DEFS).collect(Collectors.toList());
        }
        template.environmentTemplates = extractEnvironmentTemplateNames(raw);
        template.tagRequirements = extractTagRequirements(raw);
        template.teamMappings = DataTransformationUtil.extractTeams(raw);
        template.tags = DataTransformationUtil.extractTags(raw);
        return template;
    }

    public void writeApplicationTemplateConfigToFile(ApplicationTemplate template, String outputFileType,
            BufferedWriter writer) throws IOException {
        javax.json.JsonObjectBuilder root = Json.createObjectBuilder();
        root.add(TYPE, APPLICATION_TEMPLATE);
        // template.name is added without a null check, so a written template needs a non-null
        // name.
        root.add(NAME, template.name);
        root.add(DESCRIPTION, template.description != null ? template.description : "");
        root.add(USE_WIZARD, template.useWizard);
        javax.json.JsonObjectBuilder settings = Json.createObjectBuilder();

        settings.add(ENFORCE_COMPLETE_SNAPSHOTS, template.enforceCompleteSnapshots);
        settings.add(ONLY_CHANGED_VERSIONS, template.onlyChangedVersions);
        root.add(SETTINGS, settings);
        root.add(NOTIFICATION_SCHEME_NAME, template.notificationSchemeName != null ? template.notificationSchemeName : "");
        // Definitions loaded under PROP_DEFS are written back under PROPERTIES, converted by
        // PropertyDefinitionToUserJsonConvertor.
        root.add(PROPERTIES, PropertyDefinitionToUserJsonConvertor.serializePropertyDefinitions(template.propDefs));

        // Environment templates
        javax.json.JsonArrayBuilder envTemplatesBuilder = Json.createArrayBuilder();
        // The environmentTemplates array is always written, empty if there are no names, and the
        // list itself must be non-null for this loop.
        for (String envTemplateName : template.environmentTemplates) {
            envTemplatesBuilder.add(envTemplateName);
        }
        root.add(ENVIRONMENT_TEMPLATES, envTemplatesBuilder);

        // Tag requirements
        if (template.tagRequirements != null && !template.tagRequirements.isEmpty()) {
            javax.json.JsonArrayBuilder tagReqBuilder = Json.createArrayBuilder();
            for (ApplicationTemplate.ComponentTagRequirement tagReq : template.tagRequirements) {
                javax.json.JsonObjectBuilder tagReqObj = Json.createObjectBuilder();
                // Here TAG holds the plain tag name string, while extractTagRequirements reads TAG
                // as a nested object with a name field, so the written and API shapes differ.
                tagReqObj.add(TAG, tagReq.tagName);
                tagReqObj.add(NUMBER, tagReq.number);
                // Requirement type is written by its display name
                String typeStr = tagReq.type.getDisplayName();
                tagReqObj.add(TYPE, typeStr);
                tagReqBuilder.add(tagReqObj);
            }
            root.add(TAG_REQUIREMENTS, tagReqBuilder);
        }

        // Teams
        if (template.teamMappings != null && !template.teamMappings.isEmpty()) {
            // Teams and tags are filtered as in DownloadApplication: empty labels or names are
            // dropped and each key is omitted when nothing is left.
            javax.json.JsonArrayBuilder teamsBuilder = Json.createArrayBuilder();
            for (ucd.pacc.model.Team team : template.teamMappings) {
                if (team.getTeamLabel() != null && !team.getTeamLabel().isEmpty()) {
                    teamsBuilder.add(team.getTeamLabel());
                }
            }
            JsonArray teamsArray = teamsBuilder.build();
            if (!teamsArray.isEmpty()) {
                root.add(TEAMS, teamsArray);
            }
        }

        // Tags
        if (template.tags != null && !template.tags.isEmpty()) {
            javax.json.JsonArrayBuilder tagsBuilder = Json.createArrayBuilder();
            for (ucd.pacc.model.config.Tag tag : template.tags) {
                if (tag.name != null && !tag.name.isEmpty()) {
                    tagsBuilder.add(tag.name);
                }
            }
            JsonArray tagsArray = tagsBuilder.build();
            if (!tagsArray.isEmpty()) {
                root.add(TAGS, tagsArray);
            }
        }

        FileTypeConverter.writeJsonOrYaml(root.build(), writer, outputFileType);
    }

    /**
     * Collects the name of each object entry in environmentTemplates, skipping non-objects and
     * names that are null or only whitespace; for [{"name":"Dev"},{"name":"  "},"x"] the result is
     * ["Dev"], and a missing or null key gives an empty list.
     */
    private static java.util.List<String> extractEnvironmentTemplateNames(JsonObject raw) {
        java.util.List<String> names = new java.util.ArrayList<>();
        if (raw.containsKey(ENVIRONMENT_TEMPLATES) && !raw.isNull(ENVIRONMENT_TEMPLATES)) {
            JsonArray arr = raw.getJsonArray(ENVIRONMENT_TEMPLATES);
            if (arr == null) {
                return names;
            }
            for (JsonValue val : arr) {
                if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                    JsonObject obj = (JsonObject) val;
                    String name = DataTransformationUtil.safeGetString(obj, NAME);
                    if (name != null && !name.trim().isEmpty()) {
                        names.add(name);
                    }
                }
            }
        }
        return names;
    }

    private static java.util.List<ApplicationTemplate.ComponentTagRequirement> extractTagRequirements(
            JsonObject raw) {
        java.util.List<ApplicationTemplate.ComponentTagRequirement> requirements = new java.util.ArrayList<>();
        if (raw.containsKey(ApplicationTemplateConstants.TAG_REQUIREMENTS) && !raw.isNull(ApplicationTemplateConstants.TAG_REQUIREMENTS)) {
            for (javax.json.JsonValue val : raw.getJsonArray(ApplicationTemplateConstants.TAG_REQUIREMENTS)) {
                // Each entry must be an object with a tag object holding a string name, since the
                // cast and getJsonObject/getString without defaults throw otherwise; number
                // defaults to 0 and type to an empty string passed to fromString.
                javax.json.JsonObject obj = (javax.json.JsonObject) val;
                // Tag requirement structure: { "tag": { "name": "..." }, "number": ..., "type": "..." }
                String tagName = obj.getJsonObject("tag").getString("name");
                int number = obj.getInt(ApplicationTemplateConstants.NUMBER, 0);
                ApplicationTemplate.ComponentTagRequirementType type = ApplicationTemplate.ComponentTagRequirementType
                        .fromString(obj.getString(ApplicationTemplateConstants.TYPE, ""));
                requirements
                        .add(new ApplicationTemplate.ComponentTagRequirement(tagName, number, type));
            }
        }
        return requirements;
    }

    /**
     * Picks a scheme name in priority order: a non-empty resolvedName wins, then raw's
     * notificationSchemeId unless it is empty or equals ZERO_UUID, else
     * DEFAULT_NOTIFICATION_SCHEME; with resolvedName null and id "abc", the result is "abc".
     */
    public static String resolveNotificationSchemeName(JsonObject raw, String resolvedName) {
        // If resolved name is not empty, use it
        if (resolvedName != null && !resolvedName.isEmpty()) {
            return resolvedName;
        }
        // getString with a default returns the empty string when the id key is missing or not a
        // string, which sends control to the default name.
        String schemeId = raw.getString(NOTIFICATION_SCHEME_ID, "");
        if (!schemeId.isEmpty() && !ZERO_UUID.equals(schemeId)) {
            return schemeId;

        }
        return DEFAULT_NOTIFICATION_SCHEME;
    }

}
