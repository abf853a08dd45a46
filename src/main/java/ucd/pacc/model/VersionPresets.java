/*
 * Parses a version-preset selector string such as "LATEST_WITH_STATUS/Production" for one
 * component into a selector type, plus an optional version name or status. The constructor splits
 * the string on '/', turns the first part into an enum constant, and fills versionName and status
 * from the second part according to that constant. toJson writes the original unsplit string as
 * the selector, wrapped in a one-element array.
 */
package ucd.pacc.model;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.util.ErrorHandler;

public class VersionPresets {

  private final VersionPresetSelector selectorType;
  private final ComponentName componentName;
  private final String selectorCumStatus;
  private String versionName;
  private String status;

  public static enum VersionPresetSelector {
    LATEST_WITH_STATUS,
    SPECIFIC_VERSION,
    VERSION,
    LATEST_VERSION,
    NONE,
    ALL_WITH_STATUS,
    ALL_IN_ENVIRONMENT,
    REVERSE_ALL_IN_ENVIRONMENT;

    public static VersionPresetSelector fromCamelCase(String value) {
      // Puts an underscore between each lower-to-upper letter pair and then uppercases, so
      // "latestWithStatus" becomes "LATEST_WITH_STATUS" and "SPECIFIC_VERSION" stays as is; an
      // unknown result makes valueOf throw IllegalArgumentException.
      String snakeCase = value.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
      return valueOf(snakeCase);
    }
  }

  public VersionPresets(String componentName, String selectorCumStatus) {
    this.selectorCumStatus = selectorCumStatus;
    this.componentName = new ComponentName(componentName);
    // i.e: LATEST_WITH_STATUS/Production
    // If the selector is 'LATEST_WITH_STATUS', the `versionPreset` requires `status` info to select latest version.
    String[] selectorAndStatus = selectorCumStatus.split("/");
    // Only the first two parts are read, so "VERSION/1.0/x" ignores "x"; a trailing slash such as
    // "VERSION/" gives a one-element array because split drops trailing empty strings.
    String selector = selectorAndStatus[0];
    this.selectorType = VersionPresetSelector.fromCamelCase(selector);
    if (selectorType == VersionPresetSelector.SPECIFIC_VERSION) {
      setVersionName(selectorAndStatus);
    } else if (selectorType == VersionPresetSelector.VERSION) {
      setVersionName(selectorAndStatus);
    }
    // Runs for every selector, and setStatus decides whether a status is needed; for "VERSION/1.0"
    // both versionName and status become "1.0".
    setStatus(selectorAndStatus);
  }

  public VersionPresetSelector getSelectorType() {
    return selectorType;
  }

  private void setVersionName(String[] selectorAndStatus) {
    if (selectorAndStatus.length == 1) {
      ErrorHandler.printErrorAndExit(" Version name cannot be empty in Application Process Configuration when version preselector is SPECIFIC_VERSION");
    }
    this.versionName = selectorAndStatus[1];
  }

  private void setStatus(String[] selectorAndStatus) {
    // A status is therefore required for LATEST_WITH_STATUS, VERSION, ALL_WITH_STATUS,
    // ALL_IN_ENVIRONMENT and REVERSE_ALL_IN_ENVIRONMENT.
    if (selectorType != VersionPresetSelector.NONE && selectorType != VersionPresetSelector.LATEST_VERSION && selectorType != VersionPresetSelector.SPECIFIC_VERSION) { // Those three selectors do not require status
      if (selectorAndStatus.length == 1) {
        ErrorHandler.printErrorAndExit(" Status cannot be empty in Application Process Configuration when version pre-selector is NOT one of 'NONE', 'LATEST_VERSION', 'SPECIFIC_VERSION'");
      }
      this.status = selectorAndStatus[1];
    }
  }

  public String getVersionName() {
    return this.versionName;
  }

  public String getStatus() {
    return this.status;
  }

  public ComponentName getComponentName() {
    return this.componentName;
  }

  public JSONArray toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("component", getComponentName().getValue());
    json.put("selector", selectorCumStatus);
    return (new JSONArray()).put(json);
  }
}
