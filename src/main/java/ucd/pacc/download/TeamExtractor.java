/*
 * Builds Team objects from the entries under a field chosen by the caller. NamedEntityExtractor
 * does the iteration, and createTeamFromJson is the factory for each entry. Each team copies five
 * string fields, each read through DataTransformationUtil.safeGetString.
 */
package ucd.pacc.download;

import java.util.List;

import javax.json.JsonObject;

import ucd.pacc.model.Team;
import ucd.pacc.util.DataTransformationUtil;
import ucd.pacc.util.NamedEntityExtractor;

/**
 * Utility class to extract teams from JSON objects
 */
public class TeamExtractor {
    
    public static List<Team> extractTeams(JsonObject raw, String fieldName) {
        return NamedEntityExtractor.extractEntities(raw, fieldName, TeamExtractor::createTeamFromJson);
    }
    
    /**
     * None of the fields is checked here, so an entry missing some keys still produces a Team,
     * holding whatever safeGetString returns for those keys.
     */
    private static Team createTeamFromJson(JsonObject tJson) {
        Team t = new Team();
        
        // Set all fields from JSON
        t.setResourceTypeId(DataTransformationUtil.safeGetString(tJson, "resourceTypeId"));
        t.setResourceTypeName(DataTransformationUtil.safeGetString(tJson, "resourceTypeName"));
        t.setTeamId(DataTransformationUtil.safeGetString(tJson, "teamId"));
        t.setTeamLabel(DataTransformationUtil.safeGetString(tJson, "teamLabel"));
        t.setResourceRoleLabel(DataTransformationUtil.safeGetString(tJson, "resourceRoleLabel"));
        
        return t;
    }
}
