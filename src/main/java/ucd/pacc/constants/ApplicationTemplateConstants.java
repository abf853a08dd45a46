/*
 * Holds the string keys read from and written to application template JSON, plus two fallback
 * values; DownloadApplicationTemplate imports them statically, so the same constant serves both
 * the parse of API data and the write of the output file.
 */
package ucd.pacc.constants;

/**
 * JSON keys and default values used for application templates.
 */
public final class ApplicationTemplateConstants {

    /**
     * The private constructor blocks instantiation; the class only carries constants.
     */
    private ApplicationTemplateConstants() {
    }

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String TYPE = "type";

    public static final String USE_WIZARD = "useWizard";
    public static final String ENFORCE_COMPLETE_SNAPSHOTS = "enforceCompleteSnapshots";
    public static final String ONLY_CHANGED_VERSIONS = "onlyChangedVersions";
    public static final String NOTIFICATION_SCHEME_NAME = "notificationSchemeName";

    /**
     * TAG, NUMBER and TYPE key each entry of the TAG_REQUIREMENTS array, on both the reading and
     * the writing side.
     */
    public static final String TAG_REQUIREMENTS = "tagRequirements";
    public static final String TAG = "tag";
    public static final String NUMBER = "number";

    public static final String SETTINGS = "settings";

    public static final String TEAMS = "teams";

    /**
     * resolveNotificationSchemeName never returns a scheme id equal to this value.
     */
    public static final String ZERO_UUID = "00000000-0000-0000-0000-000000000000";
    public static final String DEFAULT_NOTIFICATION_SCHEME = "Default Notification Scheme";

    public static final String APPLICATION_TEMPLATE = "applicationTemplate";
    public static final String NOTIFICATION_SCHEME_ID = "notificationSchemeId";
    /**
     * PROP_DEFS is the key read from the API, while the definitions are written back under
     * PROPERTIES.
     */
    public static final String PROP_DEFS = "propDefs";
    public static final String PROPERTIES = "properties";
    public static final String ENVIRONMENT_TEMPLATES = "environmentTemplates";
    public static final String NOTIFICATION_SCHEME = "notificationScheme";
    public static final String TEAM_MAPPINGS = "teamMappings";
    public static final String TEAM_LABEL = "teamLabel";
    public static final String TAGS = "tags";
    public static final String ID = "id";

    /**
     * Property-definition sheet key {@code "PropSheetDef"}; distinct from {@link #PROP_DEFS}.
     */
    public static final String PROP_SHEET_DEF = "PropSheetDef";
}
