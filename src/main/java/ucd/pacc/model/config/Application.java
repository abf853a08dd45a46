/*
 * A mutable holder for an application's configuration: its flags, its properties, the names of its
 * components, environments and processes, and its team, tag and webhook mappings.
 */
package ucd.pacc.model.config;

import java.util.ArrayList;
import java.util.List;

import ucd.pacc.model.Team;

public class Application {

  public String name;
  public String description;
  /**
   * Unlike the other flags this one is boxed, so it can be null.
   */
  public Boolean useWizard;
  public boolean enforceCompleteSnapshots;
  public boolean onlyChangedVersions;
  public List<Property> properties = new ArrayList<>();
  public List<String> components = new ArrayList<>();
  public List<String> environments = new ArrayList<>();
  public List<String> processes = new ArrayList<>();
  public List<Team> teamMappings = new ArrayList<>();
  public List<Tag> tagMappings = new ArrayList<>();
  public List<ApplicationWebhook> webhooks = new ArrayList<>();
  public String notificationScheme;
}
