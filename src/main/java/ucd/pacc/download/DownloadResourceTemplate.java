package ucd.pacc.download;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import ucd.pacc.model.Team;
import ucd.pacc.model.config.ResourceTemplate;
import ucd.pacc.util.DataTransformationUtil;
import ucd.pacc.util.FileTypeConverter;
import ucd.pacc.util.JsonUtil;

/**
 * Converts a resource template object from the server into a ResourceTemplate and writes it as
 * {"template": {...}, "properties": [...]}.
 */
public class DownloadResourceTemplate {

    /**
     * Unlike the other fields, name has no default: getString throws when it is absent or not a
     * string.
     */
    public ResourceTemplate loadResourceTemplateDataFromApi(JsonObject resourceTemplateJson) {
        // Create the resource template object
        ResourceTemplate resourceTemplate = new ResourceTemplate(resourceTemplateJson.getString("name"));

        // Set description
        resourceTemplate.description = DataTransformationUtil.safeGetString(resourceTemplateJson,"description");

        // Set cloud resource id
        resourceTemplate.cloudResourceId = DataTransformationUtil.safeGetString(resourceTemplateJson, "cloudResourceId");

        // Set connection
        resourceTemplate.connection = DataTransformationUtil.safeGetString(resourceTemplateJson, "connection");

        // Extract parent template name from parent object; a top-level template has a missing or
        // JSON-null parent, and safeGetString gives "" for the null object.
        JsonObject parentObj = resourceTemplateJson.get("parent") instanceof JsonObject
                ? resourceTemplateJson.getJsonObject("parent") : null;
        resourceTemplate.parentTemplateName = DataTransformationUtil.safeGetString(parentObj, "name");

        // Extract teams
        resourceTemplate.teams = DataTransformationUtil.extractTeams(resourceTemplateJson);

        // Extract root resource teams from extendedSecurity
        resourceTemplate.rootResourceTeams = extractRootResourceTeamsFromApi(resourceTemplateJson);

        // Build properties using PropertyDefinitionBuilder
        PropertyDefinitionBuilder propertyDefinitionBuilder = new PropertyDefinitionBuilder();
        JsonUtil jsonUtil = new JsonUtil();
        // The two-argument build reads properties from the whole template object, unlike the
        // environment template, which names the "propDefs" key.
        resourceTemplate.properties = propertyDefinitionBuilder.build(resourceTemplateJson, jsonUtil)
                .collect(Collectors.toList());

        return resourceTemplate;
    }

    /**
     * Writes ResourceTemplate data to JSON or YAML file
     * Outputs clean structure: {"template": {...}, "properties": [...]}
     * @param resourceTemplate the ResourceTemplate object to write
     * @param outputFileType output file format
     * @param fileWriter BufferedWriter to write output
     */
    public void writeResourceTemplateConfigToFile(ResourceTemplate resourceTemplate, String outputFileType, BufferedWriter fileWriter) throws IOException {
        // Build the JSON structure
        JsonObjectBuilder rootBuilder = Json.createObjectBuilder();

        // Build template object
        JsonObjectBuilder templateBuilder = Json.createObjectBuilder();
        // There is no null fallback for name. The loader always sets it, because getString never
        // returns null.
        templateBuilder.add("name", resourceTemplate.name);
        templateBuilder.add("description", resourceTemplate.description != null ? resourceTemplate.description : "");
        templateBuilder.add("cloudResourceId", resourceTemplate.cloudResourceId != null ? resourceTemplate.cloudResourceId : "");
        templateBuilder.add("connection", resourceTemplate.connection != null ? resourceTemplate.connection : "");
        templateBuilder.add("parent-template-name", resourceTemplate.parentTemplateName != null ? resourceTemplate.parentTemplateName : "");

        // Add teams
        JsonArrayBuilder teamsArrayBuilder = Json.createArrayBuilder();
        // Unlike the environment writer, "teams" is always present, even as an empty array. Blank
        // or null labels are skipped.
        if (resourceTemplate.teams != null) {
            for (Team team : resourceTemplate.teams) {
                if (team.getTeamLabel() != null && !team.getTeamLabel().isEmpty()) {
                    teamsArrayBuilder.add(team.getTeamLabel());
                }
            }
        }
        templateBuilder.add("teams", teamsArrayBuilder);

        // Add rootResourceTeams
        JsonArrayBuilder rootTeamsArrayBuilder = Json.createArrayBuilder();
        if (resourceTemplate.rootResourceTeams != null) {
            for (Team team : resourceTemplate.rootResourceTeams) {
                if (team.getTeamLabel() != null && !team.getTeamLabel().isEmpty()) {
                    rootTeamsArrayBuilder.add(team.getTeamLabel());
                }
            }
        }
        templateBuilder.add("rootResourceTeams", rootTeamsArrayBuilder);

        rootBuilder.add("template", templateBuilder);

        // Add properties array using PropertyDefinitionToUserJsonConvertor
        rootBuilder.add("properties", PropertyDefinitionToUserJsonConvertor.serializePropertyDefinitions(resourceTemplate.properties));

        // Build the JSON object
        JsonObject finalJson = rootBuilder.build();

        // Write to file in specified format
        FileTypeConverter.writeJsonOrYaml(finalJson, fileWriter, outputFileType);
    }

    /**
     * Extracts root resource teams from the resource template JSON.
     * Defensively handles missing/null fields.
     */
    private static List<Team> extractRootResourceTeamsFromApi(JsonObject resourceTemplateJson) {
        // javax.json's isNull throws when the key has no mapping, so containsKey must be checked
        // first. A missing or JSON-null rootResource yields an empty list.
        if (!resourceTemplateJson.containsKey("rootResource") || resourceTemplateJson.isNull("rootResource")) {
            return Collections.emptyList();
        }
        JsonObject rootResource = resourceTemplateJson.getJsonObject("rootResource");
        if (!rootResource.containsKey("extendedSecurity") || rootResource.isNull("extendedSecurity")) {
            return Collections.emptyList();
        }
        JsonObject extendedSecurity = rootResource.getJsonObject("extendedSecurity");
        // The teams come from rootResource.extendedSecurity.teams, not from the template's own
        // teams.
        return TeamExtractor.extractTeams(extendedSecurity, "teams");
    }
}
