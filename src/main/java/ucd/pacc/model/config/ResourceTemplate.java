/*
 * Holds a resource template's settings, its teams and root resource teams, and its property
 * definitions under a fixed name.
 */
package ucd.pacc.model.config;

import java.util.ArrayList;
import java.util.List;

import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.model.Team;

public class ResourceTemplate {
  public final String name;
  public String description;
  public String cloudResourceId;
  public String connection;
  public String parentTemplateName;
  public List<Team> teams = new ArrayList<>();
  public List<Team> rootResourceTeams = new ArrayList<>();
  public List<PropertyDefinition> properties = new ArrayList<>();

  public ResourceTemplate(String name) {
    // Blank names such as "  " are rejected, and because the field is final the name cannot change
    // after construction.
    if (name == null || name.trim().isEmpty()) {
      throw new IllegalArgumentException("Resource template name cannot be null or empty.");
    }
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
