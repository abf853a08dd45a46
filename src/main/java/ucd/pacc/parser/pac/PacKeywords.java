/*
 * Holds the keyword spellings of the PAC language as string constants. It also exposes a sorted,
 * read-only list of all their values. That list is built once, when the class is loaded, by
 * reflecting over the class's own fields, so it never has to be maintained by hand. A new public
 * static final String constant is picked up automatically. The class only holds static members and
 * cannot be instantiated.
 */
package ucd.pacc.parser.pac;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class PacKeywords
{
	/**
	 * Constant names follow their values, with the hyphens written as underscores. Renaming a
	 * value changes what getAllKeywords reports.
	 */
	public static final String ACQUIRE_LOCK = "acquire-lock";
	public static final String ADD_INVENTORY_STATUS = "add-inventory-status";
	public static final String ADD_PROCESS_WARNING = "add-process-warning";
	public static final String ALL = "all";
	public static final String ANY_USER = "any-user";
	public static final String APPLICATION_MANUAL_TASK = "application-manual-task";
	public static final String APPLICATION_ROLES = "application-roles";
	public static final String APPLICATION_RUN_COMPONENT_PROCESS = "application-run-component-process";
	public static final String APPLY_CONFIGURATION = "apply-configuration";
	public static final String AS = "as";
	public static final String CASE = "case";
	public static final String CHECKBOX = "checkbox";
	public static final String COMMAND = "command";
	public static final String COMMENT_PROMPT = "comment-prompt";
	public static final String COMMENT_REQUIRED = "comment-required";
	public static final String COMPLETE = "complete";
	public static final String COMPONENT = "component";
	public static final String COMPONENT_MANUAL_TASK = "component-manual-task";
	public static final String COMPONENT_ROLES = "component-roles";
	public static final String COMPONENT_RUN_COMPONENT_PROCESS = "component-run-component-process";
	public static final String DATE_TIME = "date-time";
	public static final String DEFAULT = "default";
	public static final String DEPLOYING_USER = "deploying-user";
	public static final String DESCRIPTION = "description";
	public static final String END = "end";
	public static final String ENVIRONMENT_ROLES = "environment-roles";
	public static final String EVALUATE = "evaluate";
	public static final String FAILURE = "failure";
	public static final String FAIL_FAST = "fail-fast";
	public static final String FALSE = "false";
	public static final String FINISH = "finish";
	public static final String FOR = "for";
	public static final String FOR_EACH_AGENT = "for-each-agent";
	public static final String FOR_EACH_RESOURCE_TAG = "for-each-resource-tag";
	public static final String GENERIC_MANUAL_TASK = "generic-manual-task";
	public static final String GROUP = "group";
	public static final String GROUPS = "groups";
	public static final String IDENTITIES = "identities";
	public static final String IGNORE_CHILD_WARNINGS = "ignore-child-warnings";
	public static final String INSTALL_COMPONENT = "install-component";
	public static final String INSTALL_MULTIPLE_COMPONENTS = "install-multiple-components";
	public static final String IS = "is";
	public static final String JOIN = "join";
	public static final String LABEL = "label";
	public static final String LOCK = "lock";
	public static final String LOCK_SNAPSHOT = "lock-snapshot";
	public static final String MAX_CONCURRENT_AGENTS = "max-concurrent-agents";
	public static final String MAX_CONCURRENT_COMPONENTS = "max-concurrent-components";
	public static final String MAX_CONCURRENT_PROCESSES = "max-concurrent-processes";
	public static final String MAX_CONCURRENT_TAGS = "max-concurrent-tags";
	public static final String MILLIS = "millis";
	public static final String MULTI_SELECT = "multi-select";
	public static final String NOTIFICATION_TEMPLATE = "notification-template";
	public static final String OF = "of";
	public static final String ON = "on";
	public static final String PATTERN = "pattern";
	public static final String PLUGIN = "plugin";
	public static final String PRECONDITION_SCRIPT = "precondition-script";
	public static final String PROCESS = "process";
	public static final String PROCESS_NAME = "process-name";
	public static final String PROCESS_VERSION = "process-version";
	public static final String PROPERTY = "property";
	public static final String PROPERTY_DEFINITION = "property-definition";
	public static final String RELEASE_LOCK = "release-lock";
	public static final String REMOVE_INVENTORY_STATUS = "remove-inventory-status";
	public static final String REMOVE_UNDESIRED_INCREMENTAL_VERSIONS = "remove-undesired-incremental-versions";
	public static final String REPLACE_WITH_LAST_DEPLOYED = "replace-with-last-deployed";
	public static final String REQUIRED = "required";
	public static final String RESOURCE_PATH = "resource-path";
	public static final String RESTRICT_APPROVAL_TO = "restrict-approval-to";
	public static final String ROLE = "role";
	public static final String ROLLBACK_COMPONENT = "rollback-component";
	public static final String ROLLBACK_MULTIPLE_COMPONENTS = "rollback-multiple-components";
	public static final String ROLLBACK_TYPE = "rollback-type";
	public static final String RUN_AS_DAEMON = "run-as-daemon";
	public static final String RUN_GENERIC_PROCESS = "run-generic-process";
	public static final String RUN_GENERIC_PROCESS_FOR_EACH_AFFECTED_RESOURCE = "run-generic-process-for-each-affected-resource";
	public static final String RUN_ON_FIRST_ONLINE_RESOURCE_ONLY = "run-on-first-online-resource-only";
	public static final String RUN_OPERATIONAL_PROCESS_FOR_MULTIPLE_COMPONENTS = "run-operational-process-for-multiple-components";
	public static final String RUN_PROCESS_FOR_EACH_VERSION = "run-process-for-each-version";
	public static final String SECURE = "secure";
	public static final String SELECT = "select";
	public static final String SELECTED = "selected";
	public static final String SELECTED_WITH_PROCESS = "selected-with-process";
	public static final String SELECT_COMPONENTS_BY_TAG = "select-components-by-tag";
	public static final String SELECT_RESOURCES = "select-resources";
	/**
	 * A value split over two source lines is still a single constant and is collected like the
	 * others.
	 */
	public static final String SELECT_RESOURCES_BY_CHANGED_COMPONENT_LIST =
			"select-resources-by-changed-component-list";
	public static final String SELECT_RESOURCES_BY_CHANGED_COMPONENT_TAG =
			"select-resources-by-changed-component-tag";

	public static final String SELECT_RESOURCES_BY_TAG = "select-resources-by-tag";
	public static final String SELECT_VERSIONS = "select-versions";
	public static final String SELECT_VERSIONS_WITHOUT_INVENTORY_STATUS = "select-versions-without-inventory-status";
	public static final String SELECT_VERSIONS_WITH_INVENTORY_STATUS = "select-versions-with-inventory-status";
	public static final String SET_FINAL_PROCESS_STATUS = "set-final-process-status";
	public static final String SHELL = "shell";
	public static final String START = "start";
	public static final String STATUS = "status";
	public static final String STEP = "step";
	public static final String SUCCESS = "success";
	public static final String SWITCH = "switch";
	public static final String TAG = "tag";
	public static final String TEXT = "text";
	public static final String TEXT_AREA = "text-area";
	public static final String TRUE = "true";
	public static final String UNINSTALL_COMPONENT = "uninstall-component";
	public static final String UNINSTALL_MULTIPLE_COMPONENTS = "uninstall-multiple-components";
	public static final String UNLIMITED = "unlimited";
	public static final String USER = "user";
	public static final String USERS = "users";
	public static final String VALUE = "value";
	public static final String WITH = "with";
	public static final String WITH_CHANGED_COMPONENT = "with-changed-component";
	public static final String WORKING_DIRECTORY = "working-directory";
	public static final String XML = "xml";

	/**
	 * This field is a List and not a String, so the reflective scan below skips it, even though it
	 * is static and final.
	 */
	private static final List<String> allKeywords;

	// Collects every public static final String constant of this class as a sorted keyword list.
	static
	{
		ArrayList<String> list = new ArrayList<>();

		// getDeclaredFields also returns private fields and this list field. The modifier and type
		// test keeps only public static final String constants. Because the field order is not
		// guaranteed, the list is sorted afterwards.
		for (Field f : PacKeywords.class.getDeclaredFields())
		{
			int modifiers = f.getModifiers();
			if ((modifiers & Modifier.FINAL) != 0
					&& (modifiers & Modifier.STATIC) != 0
					&& (modifiers & Modifier.PUBLIC) != 0
					&& f.getType() == String.class)
			{
				try
				{
					// The fields are static, so no instance is needed and null is passed as the
					// target.
					Object value = f.get(null);
					// A null constant would throw NullPointerException here. The catch below does
					// not handle it, so class initialization fails.
					Objects.requireNonNull(value);

					list.add((String) value);
				}
				catch (IllegalArgumentException | IllegalAccessException e)
				{
					// A static initializer cannot throw checked exceptions, so reflection failures
					// are wrapped in ExceptionInInitializerError.
					throw new ExceptionInInitializerError(e);
				}
			}
		}

		// A null comparator means natural String order, so the list does not follow declaration
		// order. "fail-fast" sorts before "failure" because '-' comes before 'u'. Equal values
		// would both be kept.
		list.sort(null);
		// The list never grows after this point, so spare capacity is released.
		list.trimToSize();

		// The list is wrapped as unmodifiable, so callers cannot add or remove keywords.
		allKeywords = Collections.unmodifiableList(list);
	}

	public static List<String> getAllKeywords()
	{
		// Every call returns the same shared, read-only list; there is no copy per call.
		return allKeywords;
	}

	/**
	 * The private constructor stops instances from being created, since the class only holds
	 * static members.
	 */
	private PacKeywords()
	{
	}
}
