/*
 * Collects the string keys used for an environment's artifact cleanup and deployment history
 * retention settings.
 */
package ucd.pacc.model.config;

public final class EnvironmentConstants {

  public static final String ARTIFACT_CLEANUP_SETTINGS = "ArtifactCleanUpSettings";
  public static final String NUMBER_OF_VERSIONS_TO_RETAIN = "numberOfVersionsToRetain";
  public static final String DAYS_TO_RETAIN_VERSIONS = "daysToRetainVersions";
  public static final String DAYS_TO_RETAIN_APPLICATION_SNAPSHOTS = "daysToRetainApplicationSnapshots";
  public static final String USE_SYSTEM_DEFAULT = "useSystemDefault";
  public static final String DEPLOYMENT_HISTORY_CLEANUP = "deploymentHistoryCleanup";
  public static final String DAYS_TO_RETAIN_DEPLOYMENT_HISTORY = "daysToRetainDeploymentHistory";

  /**
   * The private constructor stops instantiation, so the class serves only as a holder of
   * constants.
   */
  private EnvironmentConstants() {
    // Utility class
  }
}
