/*
 * Describes an environment template bound to an application template, along with resource
 * template, environment type, snapshot lock setting, log retention and property definitions. The
 * constructor rejects blank names, and the nested enum maps API lock values to lock types.
 */
package ucd.pacc.model.config;

import java.util.ArrayList;
import java.util.List;

import ucd.pacc.model.PropertyDefinition;

public class EnvironmentTemplate extends BaseEnvironmentConfig {

  public String applicationTemplateName;
  public String resourceTemplateName;
  public String environmentTypeName;
  public SnapshotLockType snapshotLockType = SnapshotLockType.SYSTEM_DEFAULT;
  public int logDaysToKeep;
  public boolean useSystemDefaultLogDays;
  public List<PropertyDefinition> propDefs = new ArrayList<>();

  public EnvironmentTemplate(String name, String applicationTemplateName) {
    super();
    // The trim check also rejects whitespace-only names such as "  "; the name is stored in the
    // field inherited from the base class.
    if (name == null || name.trim().isEmpty()) {
      throw new IllegalArgumentException("Environment template name must not be null or empty.");
    }
    if (applicationTemplateName == null || applicationTemplateName.trim().isEmpty()) {
      throw new IllegalArgumentException("Application template name must not be null or empty.");
    }
    this.name = name;
    this.applicationTemplateName = applicationTemplateName;
  }

  /**
   * Represents the snapshot lock type for environment templates.
   */
  public enum SnapshotLockType {
    SYSTEM_DEFAULT("System Default (Component Versions and Configuration)", ""),
    ALL("Component Versions and Configuration", "ALL"),
    VERSIONS("Only Component Versions", "VERSIONS"),
    CONFIGURATION("Only Configuration", "CONFIGURATION");

    private final String displayName;
    private final String apiValue;

    SnapshotLockType(String displayName, String apiValue) {
      this.displayName = displayName;
      this.apiValue = apiValue;
    }

    public String getDisplayName() {
      return displayName;
    }

    public String getApiValue() {
      return apiValue;
    }

    public static SnapshotLockType fromApiValue(String value) {
      // Null or empty input falls back to SYSTEM_DEFAULT without scanning the constants.
      if (value == null || value.isEmpty()) {
        return SYSTEM_DEFAULT;
      }
      for (SnapshotLockType type : SnapshotLockType.values()) {
        if (type.apiValue.equalsIgnoreCase(value)) {
          return type;
        }
      }
      // Matching ignores case, so "versions" gives VERSIONS, and any unrecognised value also falls
      // back to SYSTEM_DEFAULT instead of throwing.
      return SYSTEM_DEFAULT;
    }
  }
}
