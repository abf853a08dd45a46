/*
 * Holds an application template's settings together with its property definitions, environment
 * template names, component tag requirements, teams and tags. The nested types describe a tag
 * requirement as a tag name, a count and a kind of comparison.
 */
package ucd.pacc.model.config;

import java.util.ArrayList;
import java.util.List;

import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.model.Team;

public class ApplicationTemplate {
  public String name;
  public String description;
  public boolean useWizard;
  public boolean enforceCompleteSnapshots;
  public boolean onlyChangedVersions;
  public String notificationSchemeName;

  public List<PropertyDefinition> propDefs = new ArrayList<>();
  public List<String> environmentTemplates = new ArrayList<>();
  public List<ComponentTagRequirement> tagRequirements = new ArrayList<>();
  public List<Team> teamMappings = new ArrayList<>();
  public List<Tag> tags = new ArrayList<>();

  public ApplicationTemplate(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Represents the types of tag requirements for component tags in an application template.
   */
  public enum ComponentTagRequirementType {

    /**
     * Each constant carries a display label and the name used by the API; MORE_THAN is the only
     * one whose API name, GREATER_THAN, differs from the constant's own name.
     */
    EQUALS("Exactly", "EQUALS"),
    MORE_THAN("More Than", "GREATER_THAN"),
    LESS_THAN("Less Than", "LESS_THAN");

    private final String displayName;
    private final String apiName;

    ComponentTagRequirementType(String displayName, String apiName) {
      this.displayName = displayName;
      this.apiName = apiName;
    }

    public String getDisplayName() {
      return displayName;
    }

    public String getApiName() {
      return apiName;
    }

    public static ComponentTagRequirementType fromString(String value) {
      for (ComponentTagRequirementType t : values()) {
        // Matches the constant name, display label or API name, ignoring case, so "more than",
        // "MORE_THAN" and "greater_than" all give MORE_THAN; a null value matches nothing and ends
        // in the exception below.
        if (t.name().equalsIgnoreCase(value) || t.displayName.equalsIgnoreCase(value) || t.apiName.equalsIgnoreCase(value)) {
          return t;
        }
      }
      throw new IllegalArgumentException("Unknown tag requirement type: " + value);
    }
  }

  /**
   * Represents a tag requirement for components in an application template.
   */
  public static class ComponentTagRequirement {

    public String tagName;
    public int number;
    public ComponentTagRequirementType type;

    /**
     * Stores the arguments as given, with no range check on number and no null check on tagName or
     * type.
     */
    public ComponentTagRequirement(String tagName, int number, ComponentTagRequirementType type) {
      this.tagName = tagName;
      this.number = number;
      this.type = type;
    }
  }
}
