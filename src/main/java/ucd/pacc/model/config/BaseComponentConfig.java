/*
 * Holds the component settings as public mutable fields that readers fill directly. The getName
 * method gives the same value as the name field.
 */
package ucd.pacc.model.config;

import java.util.ArrayList;
import java.util.List;

import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.model.Team;

/**
 * The settings that components and component templates share.
 */
public class BaseComponentConfig {
  public String name;
  public String description;
  public String componentType;
  public String sourceConfigPluginName;
  /**
   * Defaults to false when not set.
   */
  public boolean importAutomatically;
  /**
   * Every list starts empty rather than null.
   */
  public List<String> processes = new ArrayList<>();
  public List<Tag> tags = new ArrayList<>();
  public List<Team> teamMappings = new ArrayList<>();
  public List<PropertyDefinition> envPropDefs = new ArrayList<>();
  public List<PropertyDefinition> resPropDefs = new ArrayList<>();

  public String getName() {
    return name;
  }
}
