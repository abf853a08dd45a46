/*
 * Holds an application environment's settings on top of the shared base: owning application,
 * cleanup inheritance flag, properties, base resource names and deployment triggers.
 */
package ucd.pacc.model.config;

import java.util.ArrayList;
import java.util.List;

public class Environment extends BaseEnvironmentConfig {
  public String applicationName;
  public String applicationId;
  public Boolean inheritSystemCleanup;
  public List<Property> environmentProperties = new ArrayList<>();
  public List<String> baseResources = new ArrayList<>();
  public List<DeploymentTrigger> deploymentTriggers = new ArrayList<>();
}
