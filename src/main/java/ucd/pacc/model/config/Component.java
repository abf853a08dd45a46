/*
 * A mutable holder for a component's settings beyond the shared base: creation time, flags,
 * cleanup retention values, version property definitions and property sheets.
 */
package ucd.pacc.model.config;

import java.util.ArrayList;
import java.util.List;

import ucd.pacc.model.PropertyDefinition;

public class Component extends BaseComponentConfig {
  public long created;
  public int ignoreQualifiers;
  public boolean useVfs;
  public boolean active;
  public boolean deleted;
  public String defaultVersionType;
  public int cleanupDaysToKeep;
  public int cleanupCountToKeep;
  public List<PropertyDefinition> versionPropDefs = new ArrayList<>();
  public List<PropSheet> propSheetGroup = new ArrayList<>();
}
