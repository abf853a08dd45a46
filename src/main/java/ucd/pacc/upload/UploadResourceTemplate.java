package ucd.pacc.upload;

import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import ucd.pacc.download.PropertyDefinitionBuilder;
import ucd.pacc.model.Team;
import ucd.pacc.model.config.ResourceTemplate;
import ucd.pacc.util.DataTransformationUtil;
import ucd.pacc.util.JsonUtil;

/**
 * Handles resource template-specific upload operations.
 * Provides payload building for resource templates.
 */
public class UploadResourceTemplate {

    /**
     * Loads resource template data from a parsed JSON configuration file.
     *
     * @param raw the JSON configuration file contents as a JsonObject
     * @return ResourceTemplate instance
     */
    public ResourceTemplate loadResourceTemplateData(JsonObject raw) {
        // Null safety check
        if (raw == null) {
            throw new IllegalArgumentException("Resource template JSON payload is null. Please provide a valid JSON configuration.");
        }
        
        // Handle nested structure - check if there's a "template" object
        JsonObject templateObj = raw.containsKey("template") && !raw.isNull("template") 
            ? raw.getJsonObject("template") 
            : raw;
        
        // getString without a default throws NullPointerException when "name" is missing and
        // ClassCastException when it is not a string. A nameless template therefore fails here,
        // before validateForUpload runs.
        ResourceTemplate template = new ResourceTemplate(templateObj.getString("name"));
        
        template.description = templateObj.getString("description", "");
        template.cloudResourceId = templateObj.getString("cloudResourceId", "");
        template.connection = templateObj.getString("connection", "");
        // Support both parent-template-name and parentId field names
        template.parentTemplateName = templateObj.getString("parent-template-name",
                templateObj.getString("parentId", ""));
        
        // Parse team mappings
        template.teams = DataTransformationUtil.extractTeams(templateObj);

        
        // Parse root resource teams using DataTransformationUtil
        template.rootResourceTeams = DataTransformationUtil.extractTeams(templateObj, "rootResourceTeams", "rootTeamMappings");
        
        // Parse properties using PropertyDefinitionBuilder
        PropertyDefinitionBuilder propertyDefinitionBuilder = new PropertyDefinitionBuilder();
        JsonUtil jsonUtil = new JsonUtil();
        // Properties are read from the outer object, even when the other fields come from a nested
        // "template" object.
        template.properties = propertyDefinitionBuilder.build(raw, jsonUtil, "properties").collect(Collectors.toList());
        
        return template;
    }

    /**
     * Builds the API payload for resource template creation/update.
     *
     * @param template the resource template to build payload for
     * @return JsonObject containing the resource template payload for the API
     */
    public JsonObject buildPayload(ResourceTemplate template) {
        // Every top-level key is always present, and null strings become "". Unlike the
        // environment template payload, the team arrays are sent even when empty.
        JsonObjectBuilder root = Json.createObjectBuilder();
        
        // Basic fields
        root.add("name", template.name);
        root.add("description", template.description != null ? template.description : "");
        root.add("cloudResourceId", template.cloudResourceId != null ? template.cloudResourceId : "");
        root.add("connection", template.connection != null ? template.connection : "");
        // The parent template name is sent under "parentId"; null goes out as "".
        root.add("parentId", template.parentTemplateName != null ? template.parentTemplateName : "");
        
        // Team mappings
        if (template.teams != null && !template.teams.isEmpty()) {
            JsonArrayBuilder teamsArray = Json.createArrayBuilder();
            
            for (Team team : template.teams) {
                // One object is added per team even when both id and label are empty, so {}
                // entries can be sent.
                JsonObjectBuilder teamObj = Json.createObjectBuilder();
                // Add teamId if not null/empty
                if (team.getTeamId() != null && !team.getTeamId().isEmpty()) {
                    teamObj.add("teamId", team.getTeamId());
                }
                // Add teamLabel if not null/empty
                if (team.getTeamLabel() != null && !team.getTeamLabel().isEmpty()) {
                    teamObj.add("teamLabel", team.getTeamLabel());
                }
                
                teamsArray.add(teamObj);
            }
            root.add("teamMappings", teamsArray);
        } else {
            // Add empty array if no teams
            root.add("teamMappings", Json.createArrayBuilder());
        }
        
        // Root resource teams
        if (template.rootResourceTeams != null && !template.rootResourceTeams.isEmpty()) {
            JsonArrayBuilder rootTeamsArray = Json.createArrayBuilder();
            
            for (Team team : template.rootResourceTeams) {
                JsonObjectBuilder teamObj = Json.createObjectBuilder();
                // Add teamId if not null/empty
                if (team.getTeamId() != null && !team.getTeamId().isEmpty()) {
                    teamObj.add("teamId", team.getTeamId());
                }
                // Add teamLabel if not null/empty
                if (team.getTeamLabel() != null && !team.getTeamLabel().isEmpty()) {
                    teamObj.add("teamLabel", team.getTeamLabel());
                }
                
                rootTeamsArray.add(teamObj);
            }
            root.add("rootTeamMappings", rootTeamsArray);
        } else {
            // Add empty array if no root teams
            root.add("rootTeamMappings", Json.createArrayBuilder());
        }
        
        return root.build();
    }

    /**
     * Validates if a resource template can be uploaded.
     *
     * @param template the resource template to validate
     * @throws IllegalArgumentException if the template is invalid for upload
     */
    public void validateForUpload(ResourceTemplate template) {
        // Only null is checked. A missing name already fails in loadResourceTemplateData, and
        // buildPayload would throw NullPointerException on a null name.
        if (template == null) {
            throw new IllegalArgumentException("Resource template configuration payload is empty. Cannot proceed with upload.");
        }
    }
}
