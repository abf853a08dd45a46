/*
 * Extends the shared component settings with a template's import strategy, integration agent name,
 * property definitions, properties and source configuration properties.
 */
package ucd.pacc.model.config;

import java.util.ArrayList;
import java.util.List;

import ucd.pacc.model.PropertyDefinition;

/**
 * Represents a component template in the configuration.
 */
public class ComponentTemplate extends BaseComponentConfig {
  public String importConfigurationStrategy;
  public String integrationAgentName;
  public List<PropertyDefinition> propDefs = new ArrayList<>();
  public List<Property> properties = new ArrayList<>();
  public List<Property> sourceConfigProperties = new ArrayList<>();
}
