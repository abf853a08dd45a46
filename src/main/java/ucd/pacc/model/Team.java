/*
 * Holds the resource-type and team fields of a team mapping and turns them into a Jettison JSON
 * object.
 */
package ucd.pacc.model;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.util.ErrorHandler;

public class Team {

  private String resourceTypeId;
  private String resourceTypeName;
  private String teamId;
  private String teamLabel;
  private String resourceRoleLabel;

  public String getResourceTypeId() {
    return resourceTypeId;
  }

  public void setResourceTypeId(String resourceTypeId) {
    this.resourceTypeId = resourceTypeId;
  }

  public String getResourceTypeName() {
    return resourceTypeName;
  }

  public void setResourceTypeName(String resourceTypeName) {
    this.resourceTypeName = resourceTypeName;
  }

  public String getTeamId() {
    return teamId;
  }

  public void setTeamId(String teamId) {
    this.teamId = teamId;
  }

  public String getTeamLabel() {
    return teamLabel;
  }

  public void setTeamLabel(String teamLabel) {
    this.teamLabel = teamLabel;
  }

  public String getResourceRoleLabel() {
    return resourceRoleLabel;
  }

  public void setResourceRoleLabel(String resourceRoleLabel) {
    this.resourceRoleLabel = resourceRoleLabel;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      // Each key is written only when its field is non-null, so a Team with nothing set yields an
      // empty object {}.
      if (resourceTypeId != null) {
        json.put("resourceTypeId", resourceTypeId);
      }
      if (resourceTypeName != null) {
        json.put("resourceTypeName", resourceTypeName);
      }
      if (teamId != null) {
        json.put("teamId", teamId);
      }
      if (teamLabel != null) {
        json.put("teamLabel", teamLabel);
      }

    } catch (JSONException e) {
      // A JSONException from put is reported through ErrorHandler instead of being thrown to the
      // caller.
      ErrorHandler.printErrorAndExit(" Unable to build json for Teams in Generic Process Configuration");
    }
    return json;
  }
}
