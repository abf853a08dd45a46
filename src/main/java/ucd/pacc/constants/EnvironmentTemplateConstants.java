/*
 * Collects the string keys for environment template JSON in one place, so code that reads or
 * writes those documents can refer to a named constant instead of a literal; the class holds no
 * state and no logic.
 */
package ucd.pacc.constants;

/**
 * JSON keys used for environment templates.
 */
public final class EnvironmentTemplateConstants {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private EnvironmentTemplateConstants() {
    }

    public static final String ENVIRONMENT_TEMPLATE = "environmentTemplate";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String APPLICATION_TEMPLATE_NAME = "applicationTemplateName";
    public static final String RESOURCE_TEMPLATE_NAME = "resourceTemplateName";
    public static final String ENVIRONMENT_TYPE_NAME = "environmentTypeName";
    public static final String LOCK_SNAPSHOTS = "lockSnapshots";
    public static final String REQUIRE_SNAPSHOT = "requireSnapshot";
    /**
     * javax.json key lookups are case-sensitive, so spellings here, such as the all-lowercase
     * snapshotlocktype and the capitalized DeploymentApprovals, must match the document keys
     * exactly.
     */
    public static final String SNAPSHOT_LOCK_TYPE = "snapshotlocktype";
    public static final String DEPLOYMENT_APPROVALS = "DeploymentApprovals";
    public static final String REQUIRE_APPROVALS = "requireApprovals";
    public static final String NO_SELF_APPROVALS = "noSelfApprovals";
    public static final String EXTERNAL_APPROVAL_AGENT = "externalApprovalAgent";
    public static final String EXTERNAL_APPROVAL_AGENT_POOL = "externalApprovalAgentPool";
    public static final String EXTERNAL_APPROVAL_PROCESS = "externalApprovalProcess";
    /**
     * EXEMPT_PROCESSES and EXEMPT_PROCESSES_ARRAY are separate keys with different strings and are
     * not interchangeable.
     */
    public static final String EXEMPT_PROCESSES = "exemptProcesses";
    public static final String DEFAULT_LOG_RETENTION = "defaultLogRetention";
    public static final String LOG_DAYS_TO_KEEP = "logDaysToKeep";
    public static final String USE_SYSTEM_DEFAULT_LOG_DAYS = "useSystemDefaultLogDays";
    public static final String PROPERTIES = "properties";
    public static final String PROP_DEFS = "propDefs";

    public static final String TEAMS = "teams";
    public static final String TEAM_MAPPINGS = "teamMappings";
    public static final String TEAM_LABEL = "teamLabel";
    public static final String GATE = "gate";

    /**
     * These keys share their text with ApplicationTemplateConstants yet are separate constants, so
     * changing one class leaves the other's keys as they are.
     */
    public static final String ID = "id";
    public static final String APPLICATION_TEMPLATE_ID = "applicationTemplateId";
    public static final String RESOURCE_TEMPLATE = "resourceTemplate";

    public static final String ENVIRONMENT_TEMPLATES = "environmentTemplates";

    public static final String EXEMPT_PROCESSES_ARRAY = "exemptProcessesArray";
    public static final String TYPE = "type";
}
