/*
 * Holds environment settings as public mutable fields. The cleanup and snapshot counts default to
 * 0, while the approval flags default to null. The gate is kept as raw JSON.
 */
package ucd.pacc.model.config;

import java.util.ArrayList;
import java.util.List;

import javax.json.JsonObject;

import ucd.pacc.model.Team;

/**
 * The settings that environments and environment templates share.
 */
public class BaseEnvironmentConfig {
  public String name;
  public String description;
  public int cleanupDaysToKeep;
  public int cleanupCountToKeep;
  public int snapshotDaysToKeep;
  public int historyCleanupDaysToKeep;
  /**
   * Boxed, so null (not read) is distinct from false.
   */
  public Boolean requireApprovals;
  public Boolean noSelfApprovals;
  public Boolean lockSnapshots;
  public Boolean requireSnapshot;
  public Boolean useSystemDefaultDays;
  public String externalApprovalAgent;
  public String externalApprovalAgentPool;
  public String externalApprovalProcess;
  /**
   * Both lists start empty rather than null.
   */
  public List<ExemptProcess> exemptProcessesArray = new ArrayList<>();
  public List<Team> teamMappings = new ArrayList<>();
  /**
   * Null until assigned; there is no empty default.
   */
  public JsonObject gate;

  public String getName() {
    return name;
  }
}
