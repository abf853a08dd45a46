/*
 * Converts a deployment trigger between a nested JSON form, in which component, process and user
 * are objects carrying a name, and a flat form that holds only those names.
 */
package ucd.pacc.model.config;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class DeploymentTrigger {

  public String component = "";
  public String applicationProcess = "";
  public String executingUser = "";

  public static DeploymentTrigger fromJson(JsonObject triggerObj) {
    DeploymentTrigger trigger = new DeploymentTrigger();

    // A missing or JSON-null key leaves the field as "", and an object without a name also gives
    // "" through the default; a value that is not an object makes getJsonObject throw
    // ClassCastException.
    if (triggerObj.containsKey("component") && !triggerObj.isNull("component")) {
      trigger.component = triggerObj.getJsonObject("component").getString("name", "");
    }
    if (triggerObj.containsKey("applicationProcess") && !triggerObj.isNull("applicationProcess")) {
      trigger.applicationProcess = triggerObj.getJsonObject("applicationProcess").getString("name", "");
    }
    if (triggerObj.containsKey("executingUser") && !triggerObj.isNull("executingUser")) {
      trigger.executingUser = triggerObj.getJsonObject("executingUser").getString("name", "");
    }
    return trigger;
  }

  public JsonObject toJsonObject() {
    JsonObjectBuilder builder = Json.createObjectBuilder();
    // The fields are public and can be set to null, so each null is written as "".
    builder.add("component", component != null ? component : "");
    builder.add("applicationProcess", applicationProcess != null ? applicationProcess : "");
    builder.add("executingUser", executingUser != null ? executingUser : "");
    return builder.build();
  }
}
