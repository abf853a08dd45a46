/*
 * Builds a Team from one team-mapping JSON object. Each of the four string fields is copied when
 * present. At least one of teamId and teamLabel is required. When neither resource type field is
 * given, a fixed id is set together with the name "Process".
 */
package ucd.pacc.util.processconfiguration;

import java.util.Optional;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.model.Team;
import ucd.pacc.util.ErrorHandler;

public class TeamConfigFactory {
    public static Team buildFromJson(JSONObject teamJson) {

        Team team = new Team();

        // JSONObject can have either teamId or TeamLabel or both
        Optional<String> teamId = getDataFromJson(teamJson, "teamId");
        teamId.ifPresent(team::setTeamId);
        Optional<String> teamLabel = getDataFromJson(teamJson, "teamLabel");
        teamLabel.ifPresent(team::setTeamLabel);

        // If neither teamId nor teamLabel is present
        if(!teamId.isPresent() && !teamLabel.isPresent()){
            ErrorHandler.printErrorAndExit("Either teamId or teamLabel must be provided in teamMappings");
        }

        Optional<String> resourceTypeId = getDataFromJson(teamJson, "resourceTypeId");
        resourceTypeId.ifPresent(team::setResourceTypeId);
        Optional<String> resourceTypeName = getDataFromJson(teamJson, "resourceTypeName");
        resourceTypeName.ifPresent(team::setResourceTypeName);
        // default to the Process resource type
        if(!resourceTypeId.isPresent() && !resourceTypeName.isPresent()){
            team.setResourceTypeId("20000000000000000000000000000109");
            team.setResourceTypeName("Process");
        }

        return team;
    }

    static Optional<String> getDataFromJson(JSONObject json, String key) {
        try {
            // Jettison's get throws JSONException for a missing key, which becomes an empty
            // Optional. A present value that is not a string throws ClassCastException, which is
            // not caught.
            return Optional.of((String) json.get(key));
        } catch (JSONException e) {
            return Optional.empty();
        }
    }
}
