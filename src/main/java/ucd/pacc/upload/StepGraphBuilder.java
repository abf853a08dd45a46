/*
 * Turns a JSON object that maps step names to step definitions into a StepGraph, then checks the
 * finished graph. The public build method reads each key, finds that step's JSON object and
 * dispatches on its "type" field to a creator. Each creator reads mandatory and optional keys and,
 * for tag names that are not IDs, asks the server for the tag ID. It also builds the "on" action
 * group and properties and puts the step into the shared stepGraph. Finish actions always point at
 * this builder's own finish step, and child processes of for-each steps are built by a separate
 * builder with their own graph. Validation runs only after every step exists, so a step may target
 * steps defined after it.
 */
package ucd.pacc.upload;

import java.io.Reader;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingFormatArgumentException;
import java.util.Optional;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.main.ScriptInjector;
import ucd.pacc.main.ServerDataGetter;
import ucd.pacc.model.AcquireLockStep;
import ucd.pacc.model.ActionGroup;
import ucd.pacc.model.ActionGroupStep;
import ucd.pacc.model.ActionsOnEvent;
import ucd.pacc.model.AddInventoryStatusStep;
import ucd.pacc.model.AddProcessWarningStep;
import ucd.pacc.model.AnyUserTaskApprovalRestriction;
import ucd.pacc.model.AppMultiComponentStep;
import ucd.pacc.model.AppProcessResourceStep;
import ucd.pacc.model.AppProcessStep;
import ucd.pacc.model.ApplicationManualTaskStep;
import ucd.pacc.model.ApplicationRunComponentProcessStep;
import ucd.pacc.model.ApplyConfigurationStep;
import ucd.pacc.model.CaseMatch;
import ucd.pacc.model.ChangedComponentResourceListSelection;
import ucd.pacc.model.ChangedComponentResourceSelectionMode;
import ucd.pacc.model.ChangedComponentResourceTagSelection;
import ucd.pacc.model.CheckboxPropertyDefinitionOptions;
import ucd.pacc.model.CommonPropertyDefinitionOptions;
import ucd.pacc.model.ComponentName;
import ucd.pacc.model.ComponentRunComponentProcessStep;
import ucd.pacc.model.ComponentTagName;
import ucd.pacc.model.Concurrency;
import ucd.pacc.model.DateTimePropertyDefinitionOptions;
import ucd.pacc.model.DeployingUserTaskApprovalRestriction;
import ucd.pacc.model.FinalStatus;
import ucd.pacc.model.ForEachAgentStep;
import ucd.pacc.model.ForEachResourceTagStep;
import ucd.pacc.model.GenericManualTaskStep;
import ucd.pacc.model.GroupName;
import ucd.pacc.model.IdentityBasedTaskApprovalRestriction;
import ucd.pacc.model.InstallComponentStep;
import ucd.pacc.model.InstallMultipleComponentsStep;
import ucd.pacc.model.InventoryStatusName;
import ucd.pacc.model.JoinStep;
import ucd.pacc.model.LockExpression;
import ucd.pacc.model.LockSnapshotStep;
import ucd.pacc.model.MultiSelectPropertyDefinitionOptions;
import ucd.pacc.model.MultiValuedPropertyDefinitionOptions;
import ucd.pacc.model.NotificationTemplateName;
import ucd.pacc.model.ParseSourceName;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.PluginCommandName;
import ucd.pacc.model.PluginName;
import ucd.pacc.model.PluginStep;
import ucd.pacc.model.ProcessName;
import ucd.pacc.model.Property;
import ucd.pacc.model.PropertyContainer;
import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.model.PropertyDefinitionOptions;
import ucd.pacc.model.PropertyDefinitionType;
import ucd.pacc.model.PropertyDescription;
import ucd.pacc.model.PropertyExpression;
import ucd.pacc.model.PropertyExpressionPropertyDefinitionOptions;
import ucd.pacc.model.PropertyLabel;
import ucd.pacc.model.PropertyName;
import ucd.pacc.model.PropertyNameOrExpression;
import ucd.pacc.model.PropertyPattern;
import ucd.pacc.model.ReleaseLockStep;
import ucd.pacc.model.RemoveInventoryStatusStep;
import ucd.pacc.model.ResourcePath;
import ucd.pacc.model.ResourceTagName;
import ucd.pacc.model.RoleBasedTaskApprovalRestriction;
import ucd.pacc.model.RoleBasedTaskApprovalType;
import ucd.pacc.model.RoleName;
import ucd.pacc.model.RoleRestriction;
import ucd.pacc.model.RollbackComponentStep;
import ucd.pacc.model.RollbackMultipleComponentsStep;
import ucd.pacc.model.RollbackRemovalType;
import ucd.pacc.model.RunGenericProcessForEachAffectedResourceStep;
import ucd.pacc.model.RunGenericProcessStep;
import ucd.pacc.model.RunOperationalProcessForMultipleComponentsStep;
import ucd.pacc.model.RunProcessForEachVersionStep;
import ucd.pacc.model.SecurePropertyDefinitionOptions;
import ucd.pacc.model.SelectPropertyDefinitionOptions;
import ucd.pacc.model.SelectPropertyValue;
import ucd.pacc.model.SetFinalProcessStatusStep;
import ucd.pacc.model.StepActionFinish;
import ucd.pacc.model.StepActionStart;
import ucd.pacc.model.StepGraph;
import ucd.pacc.model.StepName;
import ucd.pacc.model.SwitchStep;
import ucd.pacc.model.TaskApprovalRestriction;
import ucd.pacc.model.TextAreaPropertyDefinitionOptions;
import ucd.pacc.model.TextPropertyDefinitionOptions;
import ucd.pacc.model.UninstallComponentStep;
import ucd.pacc.model.UninstallMultipleComponentsStep;
import ucd.pacc.model.UninstallRemovalType;
import ucd.pacc.model.UserName;
import ucd.pacc.model.Warning;
import ucd.pacc.parser.ParseException;
import ucd.pacc.parser.ParseSource;
import ucd.pacc.parser.SyntaxException;
import ucd.pacc.parser.analysis.CheckMissingActionTargetProcessor;
import ucd.pacc.parser.analysis.CheckNoCyclesProcessor;
import ucd.pacc.parser.analysis.CheckNoOrphansProcessor;
import ucd.pacc.parser.analysis.CheckPropertyDefinitionDefaultsAgainstPatternsProcessor;
import ucd.pacc.parser.analysis.CheckPropertyDefinitionNameUniquenessProcessor;
import ucd.pacc.parser.analysis.CheckPropertyNameUniquenessProcessor;
import ucd.pacc.parser.analysis.CheckStepAnchorUniquenessProcessor;
import ucd.pacc.parser.analysis.CheckStepNameUniquenessProcessor;
import ucd.pacc.parser.analysis.PopulateStepByAnchorMapProcessor;
import ucd.pacc.parser.analysis.PopulateStepByNameMapProcessor;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.Util;

public class StepGraphBuilder {
    /**
     * JSON key that holds the options of a select or multi-select property definition;
     * buildSelectPropertyDefinition tries it before ALLOWED_VALUES.
     */
    public static final String VALUES = "values";
    public static final String BODY = "body";
    /**
     * When a post-processing "body" value starts with this prefix, it is read through
     * ScriptInjector rather than used as literal text.
     */
    public static final String SCRIPT_FILE = "scriptFile";
    private static final String ALLOWED_VALUES = "allowedValues";
    /**
     * Target of every create method and source of the finish step that finish actions reference;
     * child-process builders hold their own, separate graph.
     */
    StepGraph stepGraph;
    /**
     * Top-level object whose keys are step names. The public constructor leaves it null, so
     * buildStepGraphFromUserJsonFormat needs an instance made by one of the other two
     * constructors.
     */
    JSONObject userJson;
    ParseSourceName name;
    ParseSourcePosition sourcePosition;
    /**
     * Used by getStepGraphForChildProcess to build an already parsed child-process object into a
     * fresh graph with its own start and finish steps.
     */
    private StepGraphBuilder(JSONObject userJson) {
        this.userJson = userJson;
        this.stepGraph = new StepGraph();
        this.name =  new ParseSourceName("TEXT");
        this.sourcePosition = new ParseSourcePosition(name, 1, 1);
    }

    /**
     * Reads the whole source into memory one character at a time and then parses it as one JSON
     * object. Any failure, whether reading or parsing, is reported as a RuntimeException whose
     * message carries only the source name.
     */
    StepGraphBuilder(ParseSource source) {
        Reader reader = source.getReader();
        StringBuilder sb = new StringBuilder();
        name = new ParseSourceName("TEXT");
        sourcePosition = new ParseSourcePosition(name, 1, 1);
        try {
            int i;
            // read() returns -1 at end of input; every other value is a single UTF-16 char and is
            // appended as is.
            while ((i = reader.read()) != -1) {
                sb.append((char) i);
            }
            userJson = new JSONObject(sb.toString());
            // The graph is created only after parsing succeeds, so a failed constructor never
            // leaves a half-built instance behind.
            stepGraph = new StepGraph();
        } catch (Exception e) {
            throw new RuntimeException("Unable to get JSONObject from source " + source.getName());
        }
    }

    /**
     * Leaves userJson unset; an instance made this way can call the individual create methods with
     * JSON it supplies, but cannot run the whole-document build.
     */
    public StepGraphBuilder() {
        name =  new ParseSourceName("TEXT");
        sourcePosition = new ParseSourcePosition(name, 1, 1);
        stepGraph = new StepGraph();
    }

    /**
     * Builds one step (or start-step actions) per top-level key and then runs every validation
     * processor. Step actions name their targets by StepName rather than by object, so the order
     * in which keys are visited does not matter for resolving targets. The graph returned is the
     * same instance held in stepGraph.
     */
    public StepGraph buildStepGraphFromUserJsonFormat() throws ParseException {
        // get key names from JSON
        for (Iterator<String> it = userJson.keys(); it.hasNext(); ) {
            String stepName = it.next();
            // The JSON reader turns a key given twice into an array of both values.
            if (userJson.opt(stepName) instanceof JSONArray) {
                throw new SyntaxException(Optional.of(sourcePosition), "duplicate step name: step=" + Util.quote(stepName));
            }
            // The value must be a JSON object; any other value makes the cast in getStepDataFor
            // fail.
            JSONObject stepJson = getStepDataFor(stepName);
            buildStepFromJson(stepName, stepJson);
        }
        // Runs only after every key is processed, so a start action or "on" target may name a step
        // that appears later in the object.
        validations();
        return stepGraph;
    }

    /**
     * Selects a creator by the step's "type". A missing "type" raises the RuntimeException from
     * getValueFromJson, and a type matching no branch adds nothing to the graph. The creators
     * called up to "application-manual-task" return their step and it is added here. From
     * "run-operational-process-for-multiple-components" on, each creator adds its own step.
     * "start" creates no step; it adds actions to the graph's existing start step.
     */
    private void buildStepFromJson(String stepName, JSONObject stepJson) {
        String type = (String) getValueFromJson("type", stepJson);
        // Unlike every other type below, this comparison is case-sensitive, so only the exact
        // lowercase word "plugin" builds a plugin step.
        if (type.equals("plugin")) {
            stepGraph.addStep(createPluginStep(stepName, stepJson));
        }
        // The start entry only attaches actions to stepGraph's built-in start step; it never adds
        // a new step.
        if (type.equalsIgnoreCase("start")) {
            createStartStep(stepJson);
        }
        if (type.equalsIgnoreCase("application-run-component-process")) {
            stepGraph.addStep(createApplicationRunComponentStep(stepName, stepJson));
        }
        if (type.equalsIgnoreCase("component-run-component-process")) {
            stepGraph.addStep(createComponentRunComponentProcessStep(stepName, stepJson));
        }
        if (type.equalsIgnoreCase("run-generic-process")) {
            stepGraph.addStep(createGenericProcessStep(stepName, stepJson));
        }
        if (type.equalsIgnoreCase("acquire-lock")) {

            stepGraph.addStep(createAcquireLockStep(stepName, stepJson));
        }
        if (type.equalsIgnoreCase("release-lock")) {
            stepGraph.addStep(createReleaseLockStep(stepName, stepJson));
        }

        if (type.equalsIgnoreCase("lock-snapshot")) {
            stepGraph.addStep(createLockSnapshotStep(stepName, stepJson));
        }

        if (type.equalsIgnoreCase("switch")) {
            stepGraph.addStep(createSwitchStep(stepName, stepJson));
        }

        if (type.equalsIgnoreCase("join")) {
            stepGraph.addStep(createJoinStep(stepName, stepJson));
        }

        if (type.equalsIgnoreCase("add-inventory-status")) {
            stepGraph.addStep(createAddInventoryStatusStep(stepName, stepJson));
        }

        if (type.equalsIgnoreCase("add-process-warning")) {
            stepGraph.addStep(createAddProcessWarningStep(stepName, stepJson));
        }

        if (type.equalsIgnoreCase("remove-inventory-status")) {
            stepGraph.addStep(createRemoveInventoryStatusStep(stepName, stepJson));
        }

        if (type.equalsIgnoreCase("application-manual-task")) {
            stepGraph.addStep(createApplicationManualTaskStep(stepName, stepJson));
        }

        if (type.equalsIgnoreCase("run-operational-process-for-multiple-components")) {
            // This and every creator below call stepGraph.addStep themselves, so their results
            // must not be added again here.
            createOperationProcessForMultipleComponentsStep(stepName, stepJson);
        }

        if (type.equalsIgnoreCase("rollback-multiple-components")) {
            createRollbackMultipleComponentsStep(stepName, stepJson);
        }
        if (type.equalsIgnoreCase("rollback-component")) {
            createRollbackComponentStep(stepName, stepJson);
        }
        if (type.equalsIgnoreCase("uninstall-component")) {
            createUninstallComponentStep(stepName, stepJson);
        }
        if (type.equalsIgnoreCase("uninstall-multiple-components")) {
            createUninstallMultipleComponentsStep(stepName, stepJson);
        }
        if (type.equalsIgnoreCase("install-component")) {
            createInstallComponentStep(stepName, stepJson);
        }

        if (type.equalsIgnoreCase("install-multiple-components")) {
            createInstallMultipleComponentsStep(stepName, stepJson);
        }
        if (type.equalsIgnoreCase("run-process-for-each-version")) {
            createRunProcessForEachVersion(stepName, stepJson);
        }
        if (type.equalsIgnoreCase("run-generic-process-for-each-affected-resource")) {
            createRunGenericProcessForEachAffectedResourceStep(stepName, stepJson);
        }
        if (type.equalsIgnoreCase("for-each-agent")) {
            createForEachAgentStep(stepName, stepJson);
        }

        if (type.equalsIgnoreCase("apply-configuration")) {
            createApplyConfigurationStep(stepName, stepJson);
        }

        if (type.equalsIgnoreCase("for-each-resource-tag")) {
            createForEachResourceTagStep(stepName, stepJson);
        }
        if (type.equalsIgnoreCase("set-final-process-status")) {
            createSetFinalProcessStatusStep(stepName, stepJson);
        }
        if(type.equalsIgnoreCase("generic-manual-task")){
            createGenericManualTaskStep(stepName, stepJson);
        }
    }

    /**
     * Requires "process" and "component" (a MissingStepDataException otherwise) and a mandatory
     * "on" object. Resource selection may come from a changed-component list, a resource tag, both
     * or neither. The step is returned, and buildStepFromJson adds it to the graph.
     */
    public ApplicationRunComponentProcessStep createApplicationRunComponentStep(String stepName, JSONObject stepJson) {
        ProcessName processName = new ProcessName((String) getMandatoryValueFromJson("process", stepJson));
        ComponentName componentName = new ComponentName((String) getMandatoryValueFromJson("component", stepJson));
        ApplicationRunComponentProcessStep step = new ApplicationRunComponentProcessStep(sourcePosition, new StepName(stepName), componentName, processName);
        // Runs before the tag handling; when "select-resources-by-changed-component-list" is
        // absent, the step's changed-component selection is left as the step's constructor set it.
        processByChangedComponent(stepJson, step);
        Optional<Object> byResourceTagOptional = getOptionalValueFromJson("select-resources-by-tag", stepJson);
        if (byResourceTagOptional.isPresent()) {
            // A 36-character value is stored as an ID; any other value is resolved by name through
            // a server request in setResourceTag.
            setResourceTag((String) byResourceTagOptional.get(), step);
        } else {
            step.setByResourceTag(Optional.empty());
        }

        // Defaults to false when absent. When present, the value must be a JSON boolean: a string
        // such as "true" fails the Boolean cast with a ClassCastException.
        Optional<Object> runOnFirstOnlineResource = getOptionalValueFromJson("run-on-first-online-resource-only", stepJson);
        if (runOnFirstOnlineResource.isPresent()) {
            step.setRunOnFirstOnlineResourceOnly((Boolean) runOnFirstOnlineResource.get());
        } else {
            step.setRunOnFirstOnlineResourceOnly(false);
        }
        addActionGroup(stepJson, step);
        addProperties(stepJson, step);
        // Sets fail-fast, ignore-child-warnings and max-concurrent-processes, falling back to
        // false, false and -1 when they are absent.
        setMiscellaneousSettingsForAppResourceProcess(stepJson, step);
        return step;
    }

    /**
     * Acts only when "select-resources-by-changed-component-list" is present. That object needs a
     * non-empty "components" array and a "select-resources" value of "all" or
     * "with-changed-component", compared ignoring case. For example,
     * {"components":["web","db"],"select-resources":"ALL"} gives ALL mode with components web and
     * db, added in array order.
     */
    private void processByChangedComponent(JSONObject stepJson, ApplicationRunComponentProcessStep step) {
        Optional<Object> changedByComponent = getOptionalValueFromJson("select-resources-by-changed-component-list", stepJson);
        if(changedByComponent.isPresent()) {
            JSONArray componentList = (JSONArray) getMandatoryValueFromJson("components", (JSONObject) changedByComponent.get());
            // An empty list is rejected with java.util's MissingFormatArgumentException rather
            // than MissingStepDataException, so callers catching only the latter will not see it.
            if(componentList.length() < 1){
                throw new MissingFormatArgumentException("Should have at least one component when selecting 'select-resources-by-changed-component-list'.");
            }
            String selectResources = (String) getMandatoryValueFromJson("select-resources", (JSONObject) changedByComponent.get());
            if(!selectResources.equalsIgnoreCase("all") && !selectResources.equalsIgnoreCase("with-changed-component")){
                throw new IllegalArgumentException("Accepted values for select-resources are all and with-changed-component");
            }
            ChangedComponentResourceListSelection componentResourceListSelection;
            // The check above already rejected every other value, so anything that is not "all"
            // here must be "with-changed-component".
            if(selectResources.equalsIgnoreCase("all")){
                componentResourceListSelection = new ChangedComponentResourceListSelection(ChangedComponentResourceSelectionMode.ALL);
            } else {
                componentResourceListSelection = new ChangedComponentResourceListSelection(ChangedComponentResourceSelectionMode.WITH_CHANGED_COMPONENT);
            }
            for(int i = 0; i < componentList.length(); i++){
                // Each entry must be a JSON string; the name is taken as written and is not
                // resolved through the server.
                componentResourceListSelection.addComponent(new ComponentName((String)getValueFromJsonArray(i, componentList)));
            }
            step.setByChangedComponent(Optional.of(componentResourceListSelection));
        }
    }

    /**
     * "status" is uppercased before the FinalStatus lookup, so "success" and "Success" both look
     * up "SUCCESS". "status" and "on" are read with getValueFromJson, so a missing key gives a
     * RuntimeException wrapping the JSONException rather than MissingStepDataException.
     */
    private void createSetFinalProcessStatusStep(String stepName, JSONObject stepJson) {
        String status = (String) getValueFromJson("status", stepJson);
        SetFinalProcessStatusStep step = new SetFinalProcessStatusStep(sourcePosition, new StepName(stepName), FinalStatus.getForJsonKeyword(status.toUpperCase()));
        step.setActionGroup(getActionGroupFromJson((JSONObject) getValueFromJson("on", stepJson)));
        //add to graph
        stepGraph.addStep(step);
    }

    /**
     * Builds the nested "child-process" with its own builder, then collects resource tags from the
     * "tag" array. Each tag is either a 36-character ID or a name that is looked up on the server.
     * Both forms pass through Util.escape before storage, unlike setResourceTag. An unknown name
     * triggers ErrorHandler.printErrorAndExit naming the tag and step.
     */
    private void createForEachResourceTagStep(String stepName, JSONObject stepJson) {
        ForEachResourceTagStep step = new ForEachResourceTagStep(sourcePosition, new StepName(stepName));
        // The child graph is fully built and validated before any of this step's own keys are
        // read, so an invalid child stops the build here.
        StepGraph childProcess = getStepGraphForChildProcess((JSONObject) getValueFromJson("child-process", stepJson));
        step.setGraph(childProcess);
        // Absent "max-concurrent-tags" becomes -1 through getConcurrency; a present value must be
        // a JSON integer.
        step.setMaxConcurrentTags(getMaxConcurrentTags(stepJson));
        JSONArray tags = (JSONArray) getValueFromJson("tag", stepJson);
        for (int i = 0; i < tags.length(); i++) {
            String tag = (String) getValueFromJsonArray(i, tags);
            // 36 characters is the length of a hyphenated UUID string, so a value of that length
            // is treated as an ID and skips the server request.
            if (tag.length() == 36) {
                step.addTag(new ResourceTagName(Util.escape((String) getValueFromJsonArray(i, tags))));
            } else {
                // Each name costs one request for the full resource-tag list, because getTagId
                // keeps no cache between calls.
                Optional<String> tagId = getTagId("/cli/tags?objectType=Resource", tag);
                if (tagId.isPresent()) {
                    step.addTag(new ResourceTagName(Util.escape(tagId.get())));
                } else {
                    ErrorHandler.printErrorAndExit("Unable to find Resource Tag with name '" + tag + "' for step '" + stepName + "'.");
                }
            }
        }
        // Read only after all tags are resolved, so a missing tag name ends the build before a
        // missing "on" would be reported.
        step.setActionGroup(getActionGroupFromJson((JSONObject) getMandatoryValueFromJson("on", stepJson)));
        stepGraph.addStep(step);
    }

    /**
     * "component" and "process" are read with getValueFromJson, and "on" is mandatory.
     * "select-resources-by-tag" and "properties" are optional. Concurrency and flags fall back to
     * defaults through setMiscellaneousSettingsForAppResourceProcess.
     */
    private void createApplyConfigurationStep(String stepName, JSONObject stepJson) {
        String componentName = (String) getValueFromJson("component", stepJson);
        String processName = (String) getValueFromJson("process", stepJson);
        ApplyConfigurationStep step = new ApplyConfigurationStep(sourcePosition, new StepName(stepName), new ComponentName(componentName), new ProcessName(processName));
        Optional<Object> byResourceTagOptional = getOptionalValueFromJson("select-resources-by-tag", stepJson);
        if (byResourceTagOptional.isPresent()) {
            setResourceTag((String) byResourceTagOptional.get(), step);
        } else {
            step.setByResourceTag(Optional.empty());
        }
        setMiscellaneousSettingsForAppResourceProcess(stepJson, step);
        addActionGroup(stepJson, step);
        addProperties(stepJson, step);
        stepGraph.addStep(step);

    }

    /**
     * Follows the same path as the for-each-resource-tag creator, except that concurrency comes
     * from "max-concurrent-agents" and the "on" object is attached through addActionGroup. The
     * agent tags are still looked up in the resource-tag list.
     */
    private void createForEachAgentStep(String stepName, JSONObject stepJson) {
        ForEachAgentStep step = new ForEachAgentStep(sourcePosition, new StepName(stepName));
        StepGraph childProcess = getStepGraphForChildProcess((JSONObject) getValueFromJson("child-process", stepJson));
        step.setGraph(childProcess);
        step.setMaxConcurrentAgents(getMaxConcurrentAgents(stepJson));
        JSONArray tags = (JSONArray) getValueFromJson("tag", stepJson);
        for (int i = 0; i < tags.length(); i++) {
            String tag = (String) getValueFromJsonArray(i, tags);
            if (tag.length() == 36) {
                step.addTag(new ResourceTagName(Util.escape((String) getValueFromJsonArray(i, tags))));
            } else {
                Optional<String> tagId = getTagId("/cli/tags?objectType=Resource", tag);
                if (tagId.isPresent()) {
                    step.addTag(new ResourceTagName(Util.escape(tagId.get())));
                } else {
                    ErrorHandler.printErrorAndExit("Unable to find Resource Tag with name '" + tag + "' for step '" + stepName + "'.");
                }
            }
        }
        addActionGroup(stepJson, step);
        stepGraph.addStep(step);
    }

    /**
     * Builds the nested process with a new builder, so it has its own start and finish steps and
     * runs the full validation chain. A for-each step inside the child recurses the same way. A
     * ParseException from the child is rethrown with a fixed message that does not include the
     * original one.
     */
    private StepGraph getStepGraphForChildProcess(JSONObject jsonProcess) {
        try {
            return new StepGraphBuilder(jsonProcess).buildStepGraphFromUserJsonFormat();
        } catch (ParseException e) {
            throw new RuntimeException("Error building child Process in For-each step");
        }
    }

    /**
     * Unlike the application-run-component creator, "run-on-first-online-resource-only" is
     * required here. Without it, getValueFromJson raises a RuntimeException, and a non-boolean
     * value fails the cast.
     */
    private void createRunProcessForEachVersion(String stepName, JSONObject stepJson) {
        String componentName = (String) getValueFromJson("component", stepJson);
        String processName = (String) getValueFromJson("process", stepJson);
        RunProcessForEachVersionStep step = new RunProcessForEachVersionStep(sourcePosition, new StepName(stepName), new ComponentName(componentName), new ProcessName(processName));
        Optional<Object> byResourceTagOptional = getOptionalValueFromJson("select-resources-by-tag", stepJson);
        if (byResourceTagOptional.isPresent()) {
            setResourceTag((String) byResourceTagOptional.get(), step);
        } else {
            step.setByResourceTag(Optional.empty());
        }
        setMiscellaneousSettingsForAppResourceProcess(stepJson, step);
        boolean runOnFirstOnlineResource = (Boolean) getValueFromJson("run-on-first-online-resource-only", stepJson);
        step.setRunOnFirstOnlineResourceOnly(runOnFirstOnlineResource);
        addActionGroup(stepJson, step);
        addProperties(stepJson, step);
        stepGraph.addStep(step);
    }

    /**
     * Only "process" and the two flags (fail-fast, ignore-child-warnings) are read besides "on"
     * and properties. No resource tag or process concurrency applies to this step type.
     */
    private void createRunGenericProcessForEachAffectedResourceStep(String stepName, JSONObject stepJson) {
        String processName = (String) getValueFromJson("process", stepJson);
        RunGenericProcessForEachAffectedResourceStep step = new RunGenericProcessForEachAffectedResourceStep(sourcePosition, new StepName(stepName), new ProcessName(processName));
        setMiscellaneousSettingsForAppProcess(stepJson, step);
        addActionGroup(stepJson, step);
        addProperties(stepJson, step);
        stepGraph.addStep(step);
    }

    /**
     * "process" and "select-versions-without-inventory-status" are required. Component and
     * resource tags are optional and otherwise set to empty.
     * setMiscellaneousSettingsForAppMultiComp requires "max-concurrent-components". No properties
     * are read for this step type.
     */
    private void createInstallMultipleComponentsStep(String stepName, JSONObject stepJson) {
        ProcessName processName = new ProcessName((String) getValueFromJson("process", stepJson));
        String invStatus = (String) getValueFromJson("select-versions-without-inventory-status", stepJson);
        InventoryStatusName inventoryStatusName = new InventoryStatusName(invStatus);
        InstallMultipleComponentsStep step = new InstallMultipleComponentsStep(sourcePosition, new StepName(stepName), processName, inventoryStatusName);
        setMiscellaneousSettingsForAppMultiComp(stepJson, step);
        Optional<Object> byComponentTagOptional = getOptionalValueFromJson("select-components-by-tag", stepJson);
        if (byComponentTagOptional.isPresent()) {
            setComponentTag((String) byComponentTagOptional.get(), step);
        } else {
            step.setByComponentTag(Optional.empty());
        }
        Optional<Object> byResourceTagOptional = getOptionalValueFromJson("select-resources-by-tag", stepJson);
        if (byResourceTagOptional.isPresent()) {
            setResourceTag((String) byResourceTagOptional.get(), step);
        } else {
            step.setByResourceTag(Optional.empty());
        }
        addActionGroup(stepJson, step);
        stepGraph.addStep(step);
    }

    /**
     * The single-component counterpart of the install-multiple-components creator. It reads
     * "component" in place of component tags and also accepts optional "properties".
     */
    private void createInstallComponentStep(String stepName, JSONObject stepJson) {
        ComponentName componentName = new ComponentName((String) getValueFromJson("component", stepJson));
        ProcessName processName = new ProcessName((String) getValueFromJson("process", stepJson));
        String invStatus = (String) getValueFromJson("select-versions-without-inventory-status", stepJson);
        InventoryStatusName inventoryStatusName = new InventoryStatusName(invStatus);
        InstallComponentStep step = new InstallComponentStep(sourcePosition, new StepName(stepName), componentName, processName, inventoryStatusName);
        Optional<Object> byResourceTagOptional = getOptionalValueFromJson("select-resources-by-tag", stepJson);
        if (byResourceTagOptional.isPresent()) {
            setResourceTag((String) byResourceTagOptional.get(), step);
        } else {
            step.setByResourceTag(Optional.empty());
        }
        setMiscellaneousSettingsForAppResourceProcess(stepJson, step);
        addActionGroup(stepJson, step);
        addProperties(stepJson, step);
        stepGraph.addStep(step);
    }

    /**
     * Unlike installing, "select-components-by-tag" is required here and is read with
     * getValueFromJson. "select-versions" chooses the removal type, and
     * "select-versions-with-inventory-status" names the status that versions must carry.
     */
    private void createUninstallMultipleComponentsStep(String stepName, JSONObject stepJson) {
        ProcessName processName = new ProcessName((String) getValueFromJson("process", stepJson));

        // getUninstallVersionType returns "selected" or "ALL_EXISTING", and the uppercasing turns
        // the first into "SELECTED" before the enum lookup.
        String uninstallVersionsType = getUninstallVersionType(stepJson);
        UninstallRemovalType uninstallRemovalType = UninstallRemovalType.getForJsonKeyword(uninstallVersionsType.toUpperCase());

        String invStatus = (String) getValueFromJson("select-versions-with-inventory-status", stepJson);
        InventoryStatusName inventoryStatusName = new InventoryStatusName(invStatus);

        UninstallMultipleComponentsStep step = new UninstallMultipleComponentsStep(sourcePosition, new StepName(stepName), processName, uninstallRemovalType, inventoryStatusName);

        String componentsByTag = (String) getValueFromJson("select-components-by-tag", stepJson);
        setComponentTag(componentsByTag, step);

        Optional<Object> byResourceTagOptional = getOptionalValueFromJson("select-resources-by-tag", stepJson);
        if (byResourceTagOptional.isPresent()) {
            setResourceTag((String) byResourceTagOptional.get(), step);
        } else {
            step.setByResourceTag(Optional.empty());
        }
        setMiscellaneousSettingsForAppMultiComp(stepJson, step);
        addActionGroup(stepJson, step);
        stepGraph.addStep(step);
    }

    /**
     * Same removal-type mapping as the multiple-components variant, but for one named component.
     * Properties are optional, and "on" is mandatory.
     */
    private void createUninstallComponentStep(String stepName, JSONObject stepJson) {
        ComponentName componentName = new ComponentName((String) getValueFromJson("component", stepJson));
        ProcessName processName = new ProcessName((String) getValueFromJson("process", stepJson));

        String uninstallVersionsType = getUninstallVersionType(stepJson);
        UninstallRemovalType uninstallRemovalType = UninstallRemovalType.getForJsonKeyword(uninstallVersionsType.toUpperCase());

        String invStatus = (String) getValueFromJson("select-versions-with-inventory-status", stepJson);
        InventoryStatusName inventoryStatusName = new InventoryStatusName(invStatus);

        UninstallComponentStep step = new UninstallComponentStep(sourcePosition, new StepName(stepName), componentName, processName, uninstallRemovalType, inventoryStatusName);

        Optional<Object> byResourceTagOptional = getOptionalValueFromJson("select-resources-by-tag", stepJson);
        if (byResourceTagOptional.isPresent()) {
            setResourceTag((String) byResourceTagOptional.get(), step);
        } else {
            step.setByResourceTag(Optional.empty());
        }
        setMiscellaneousSettingsForAppResourceProcess(stepJson, step);
        step.setActionGroup(getActionGroupFromJson((JSONObject) getMandatoryValueFromJson("on", stepJson)));
        Optional<Object> optionalProperties = getOptionalValueFromJson("properties", stepJson);
        // Same effect as addProperties, written inline.
        optionalProperties.ifPresent(o -> addPropertiesToStep(step, (JSONObject) o));
        stepGraph.addStep(step);
    }

    /**
     * "rollback-type" equal to "remove-undesired-incremental-versions" (ignoring case) gives
     * UNDESIRED. Every other string, a misspelling included, gives LAST_DEPLOYED. "component",
     * "process" and the inventory status are required.
     */
    private void createRollbackComponentStep(String stepName, JSONObject stepJson) {
        ComponentName componentName = new ComponentName((String) getValueFromJson("component", stepJson));
        String rollbackTypeString = getRollbackTypeString(stepJson);
        ProcessName processName = new ProcessName((String) getValueFromJson("process", stepJson));
        RollbackRemovalType rollbackType = RollbackRemovalType.getForJsonKeyword(rollbackTypeString.toUpperCase());
        String invStatus = (String) getValueFromJson("select-versions-with-inventory-status", stepJson);
        InventoryStatusName inventoryStatusName = new InventoryStatusName(invStatus);

        RollbackComponentStep step = new RollbackComponentStep(sourcePosition, new StepName(stepName), componentName, processName, rollbackType, inventoryStatusName);

        Optional<Object> byResourceTagOptional = getOptionalValueFromJson("select-resources-by-tag", stepJson);
        if (byResourceTagOptional.isPresent()) {
            setResourceTag((String) byResourceTagOptional.get(), step);
        } else {
            step.setByResourceTag(Optional.empty());
        }
        setMiscellaneousSettingsForAppResourceProcess(stepJson, step);
        step.setActionGroup(getActionGroupFromJson((JSONObject) getMandatoryValueFromJson("on", stepJson)));
        Optional<Object> optionalProperties = getOptionalValueFromJson("properties", stepJson);
        optionalProperties.ifPresent(o -> addPropertiesToStep(step, (JSONObject) o));
        stepGraph.addStep(step);
    }

    /**
     * Like the rollback-component creator but selected by a required component tag, with
     * "max-concurrent-components" required as well. No properties are read.
     */
    private void createRollbackMultipleComponentsStep(String stepName, JSONObject stepJson) {
        ProcessName processName = new ProcessName((String) getValueFromJson("process", stepJson));
        String rollbackTypeString = getRollbackTypeString(stepJson);
        RollbackRemovalType rollbackType = RollbackRemovalType.getForJsonKeyword(rollbackTypeString.toUpperCase());

        String invStatus = (String) getValueFromJson("select-versions-with-inventory-status", stepJson);
        InventoryStatusName inventoryStatusName = new InventoryStatusName(invStatus);

        RollbackMultipleComponentsStep step = new RollbackMultipleComponentsStep(sourcePosition, new StepName(stepName), processName, rollbackType, inventoryStatusName);

        String componentsByTag = (String) getValueFromJson("select-components-by-tag", stepJson);
        setComponentTag(componentsByTag, step);

        Optional<Object> byResourceTagOptional = getOptionalValueFromJson("select-resources-by-tag", stepJson);
        if (byResourceTagOptional.isPresent()) {
            setResourceTag((String) byResourceTagOptional.get(), step);
        } else {
            step.setByResourceTag(Optional.empty());
        }

        setMiscellaneousSettingsForAppMultiComp(stepJson, step);
        JSONObject stepTerminationEvents = (JSONObject) getMandatoryValueFromJson("on", stepJson);
        step.setActionGroup(getActionGroupFromJson(stepTerminationEvents));
        stepGraph.addStep(step);
    }

    /**
     * The component tag is optional here. "select-resources-by-changed-component-tag" is an object
     * whose "select-resources" value picks ALL for "all" and WITH_CHANGED_COMPONENT for any other
     * string; this branch does no value check, unlike processByChangedComponent.
     * "run-on-first-online-resource-only" and "max-concurrent-components" are both required.
     */
    private void createOperationProcessForMultipleComponentsStep(String stepName, JSONObject stepJson) {
        ProcessName processName = new ProcessName((String) getValueFromJson("process", stepJson));

        RunOperationalProcessForMultipleComponentsStep step = new RunOperationalProcessForMultipleComponentsStep(sourcePosition, new StepName(stepName), processName);

        Optional<Object> componentsByTagOpt = getOptionalValueFromJson("select-components-by-tag", stepJson);
        componentsByTagOpt.ifPresent(o -> setComponentTag((String) o, step));

        Optional<Object> byResourceTagOptional = getOptionalValueFromJson("select-resources-by-tag", stepJson);
        if (byResourceTagOptional.isPresent()) {
            setResourceTag((String) byResourceTagOptional.get(), step);
        } else {
            step.setByResourceTag(Optional.empty());
        }
        Optional<Object> componentResourceTagSelectionOptional = getOptionalValueFromJson("select-resources-by-changed-component-tag", stepJson);
        if (componentResourceTagSelectionOptional.isPresent()) {
            // Reads the same key again with getValueFromJson; the value matches what the Optional
            // above already holds.
            JSONObject byChangedComponentJson = (JSONObject) getValueFromJson("select-resources-by-changed-component-tag", stepJson);
            String selectResources = (String) getValueFromJson("select-resources", byChangedComponentJson);
            ChangedComponentResourceTagSelection componentResourceTagSelection;
            if (selectResources.equalsIgnoreCase("all")) {
                componentResourceTagSelection = new ChangedComponentResourceTagSelection(ChangedComponentResourceSelectionMode.ALL);
            } else {
                componentResourceTagSelection = new ChangedComponentResourceTagSelection(ChangedComponentResourceSelectionMode.WITH_CHANGED_COMPONENT);
            }
            Optional<Object> componentTagOptional = getOptionalValueFromJson("select-components-by-tag", byChangedComponentJson);
            // This nested component tag is stored as written and is never resolved through the
            // server, unlike setComponentTag.
            componentTagOptional.ifPresent(o -> componentResourceTagSelection.setByComponentTag(Optional.of(new ComponentTagName((String) o))));
            step.setByChangedComponent(Optional.of(componentResourceTagSelection));
        }
        boolean runOnFirstOnlineResource = (Boolean) getValueFromJson("run-on-first-online-resource-only", stepJson);
        step.setRunOnFirstOnlineResourceOnly(runOnFirstOnlineResource);
        setMiscellaneousSettingsForAppMultiComp(stepJson, step);

        JSONObject stepTerminationEvents = (JSONObject) getMandatoryValueFromJson("on", stepJson);
        step.setActionGroup(getActionGroupFromJson(stepTerminationEvents));
        stepGraph.addStep(step);
    }

    /**
     * The approval restriction comes from "deployingUserOnly" and "roleRestrictionData" (see
     * getApprovalRestriction). "notification-template" and "on" are required, and property
     * definitions are optional. The step is returned for buildStepFromJson to add.
     */
    protected ApplicationManualTaskStep createApplicationManualTaskStep(String stepName, JSONObject stepJson) {
        ApplicationManualTaskStep step = new ApplicationManualTaskStep(sourcePosition, new StepName(stepName));
        TaskApprovalRestriction approvalRestriction = getApprovalRestriction(stepJson);
        step.setApprovalRestriction(approvalRestriction);

        NotificationTemplateName templateName = new NotificationTemplateName((String) getValueFromJson("notification-template", stepJson));
        step.setNotificationTemplate(Optional.of(templateName));

        ActionGroup stepActionGroup = getActionGroupFromJson((JSONObject) getMandatoryValueFromJson("on", stepJson));
        step.setActionGroup(stepActionGroup);
        getPropertyDefinitionFromStepJson(stepJson).ifPresent(list -> list.forEach(step::addPropertyDefinition));
        return step;
    }

    /**
     * Differs from the application-manual-task creator in where approval rules come from: the
     * required "restrict-approval-to" object. This creator also adds the step to the graph itself.
     */
    private void createGenericManualTaskStep(String stepName, JSONObject stepJson) {
        GenericManualTaskStep step = new GenericManualTaskStep(sourcePosition, new StepName(stepName));
        TaskApprovalRestriction approvalRestriction = getApprovalRestrictionForGenericProcess(stepJson);

        step.setApprovalRestriction(approvalRestriction);
        NotificationTemplateName templateName = new NotificationTemplateName((String) getValueFromJson("notification-template", stepJson));
        step.setNotificationTemplate(Optional.of(templateName));

        ActionGroup stepActionGroup = getActionGroupFromJson((JSONObject) getMandatoryValueFromJson("on", stepJson));
        step.setActionGroup(stepActionGroup);

        getPropertyDefinitionFromStepJson(stepJson).ifPresent(propDefs -> propDefs.forEach(step::addPropertyDefinition));
        stepGraph.addStep(step);
    }

    /**
     * "deploying-user" is checked first, and its presence alone, with any value, selects the
     * deploying-user restriction. Otherwise "identities" may hold optional "users" and "groups"
     * string arrays. For example, {"identities":{"users":["u1"],"groups":[]}} gives one user and
     * no groups. With neither key present, the method returns null.
     */
    private TaskApprovalRestriction getApprovalRestrictionForGenericProcess(JSONObject stepJson) {
        IdentityBasedTaskApprovalRestriction identityRestriction = null;
        Optional<Object> restriction = getOptionalValueFromJson("restrict-approval-to", stepJson);
        if (!restriction.isPresent()) {
            throw new RuntimeException("Missing Restriction data for Generic Step");
        }
        JSONObject restrictionData = (JSONObject) restriction.get();

        if (getOptionalValueFromJson("deploying-user", restrictionData).isPresent()) {
            return new DeployingUserTaskApprovalRestriction();
        }
        if (getOptionalValueFromJson("identities", restrictionData).isPresent()) {
            JSONObject identities = (JSONObject) getOptionalValueFromJson("identities", restrictionData).get();
            identityRestriction = new IdentityBasedTaskApprovalRestriction();
            Optional<Object> users = getOptionalValueFromJson("users", identities);
            if (users.isPresent()) {
                JSONArray usersArray = (JSONArray) users.get();
                for (int i = 0; i < usersArray.length(); i++) {
                    identityRestriction.addUser(new UserName((String) getValueFromJsonArray(i, usersArray)));
                }
            }
            Optional<Object> groups = getOptionalValueFromJson("groups", identities);
            if (groups.isPresent()) {
                JSONArray groupArray = (JSONArray) groups.get();
                for (int i = 0; i < groupArray.length(); i++) {
                    identityRestriction.addGroup(new GroupName((String) getValueFromJsonArray(i, groupArray)));
                }
            }
        }
        return identityRestriction;
    }

    /**
     * Returns an empty Optional when "property-definition" is absent. An empty array gives a
     * present, empty list. Each entry must be a JSON object and is converted in array order by
     * buildPropertyDefinition.
     */
    private Optional<ArrayList<PropertyDefinition>> getPropertyDefinitionFromStepJson(JSONObject stepJson) {
        Optional<Object> propertyDefinitionOptional = getOptionalValueFromJson("property-definition", stepJson);
        if (propertyDefinitionOptional.isPresent()) {
            ArrayList<PropertyDefinition> propertyDefinitions = new ArrayList<>();
            JSONArray propertyDefinitionArray = (JSONArray) propertyDefinitionOptional.get();
            for (int i = 0; i < propertyDefinitionArray.length(); i++) {
                JSONObject propDef = (JSONObject) getValueFromJsonArray(i, propertyDefinitionArray);
                PropertyDefinition propertyDefinition = buildPropertyDefinition(propDef);
                propertyDefinitions.add(propertyDefinition);
            }
            return Optional.of(propertyDefinitions);
        }
        return Optional.empty();
    }

    /**
     * "property-type" is lowercased before the keyword lookup, and "property-name" is required.
     * Each type creates its own options object and reads its own default; the common options are
     * applied afterwards, whatever the type.
     */
    protected PropertyDefinition buildPropertyDefinition(JSONObject propDef) {
        String propType = (String) getMandatoryValueFromJson("property-type", propDef);
        PropertyDefinitionType propDefinitionType = PropertyDefinitionType.getForPacKeyword(propType.toLowerCase());
        String propName = (String) getMandatoryValueFromJson("property-name", propDef);

        PropertyDefinitionOptions propertyDefinitionOptions = null;
        switch (propDefinitionType) {
            case TEXT:
                propertyDefinitionOptions = new TextPropertyDefinitionOptions();
                // Text, text-area and secure defaults are all stored as a PropertyExpression built
                // from the "default" string.
                setPropertyDefaultValue(propDef, (TextPropertyDefinitionOptions) propertyDefinitionOptions);
                break;
            case TEXT_AREA:
                propertyDefinitionOptions = new TextAreaPropertyDefinitionOptions();
                setPropertyDefaultValue(propDef, (TextAreaPropertyDefinitionOptions) propertyDefinitionOptions);
                break;
            case SECURE:
                propertyDefinitionOptions = new SecurePropertyDefinitionOptions();
                setPropertyDefaultValue(propDef, (PropertyExpressionPropertyDefinitionOptions) propertyDefinitionOptions);
                break;
            case SELECT:
                propertyDefinitionOptions = new SelectPropertyDefinitionOptions();
                // Select and multi-select differ only in how buildSelectPropertyDefinition records
                // entries marked as selected.
                buildSelectPropertyDefinition((MultiValuedPropertyDefinitionOptions) propertyDefinitionOptions, propDef);
                break;
            case MULTI_SELECT:
                propertyDefinitionOptions = new MultiSelectPropertyDefinitionOptions();
                buildSelectPropertyDefinition((MultiValuedPropertyDefinitionOptions) propertyDefinitionOptions, propDef);
                break;
            case CHECKBOX:
                propertyDefinitionOptions = new CheckboxPropertyDefinitionOptions();
                // A checkbox default must be a JSON boolean; a string value fails the Boolean
                // cast.
                Optional<Object> defaultValue = getOptionalValueFromJson("default", propDef);
                if (defaultValue.isPresent()) {
                    ((CheckboxPropertyDefinitionOptions) propertyDefinitionOptions).setDefaultValue((Boolean) defaultValue.get());
                }
                break;
            case DATE_TIME:
                propertyDefinitionOptions = new DateTimePropertyDefinitionOptions();
                Optional<Object> defaultDateTime = getOptionalValueFromJson("default", propDef);
                if (defaultDateTime.isPresent()) {
                    String dateTimeFromJson = (String) defaultDateTime.get();
                    // Parsed as day/month/year hours:minutes in the JVM's default zone; see
                    // getInstantFromDateTimeString.
                    Instant instant = getInstantFromDateTimeString(dateTimeFromJson);
                    ((DateTimePropertyDefinitionOptions) propertyDefinitionOptions).setDefaultValue(Optional.of(instant));
                }
                break;
            default:
                // Reached only for a PropertyDefinitionType with no case above. The message reads
                // "property-type" again through getValueFromJson.
                throw new UnsupportedOperationException("Unsupported property definition " + getValueFromJson("property-type", propDef));
        }
        // Runs for every supported type, so description, label, pattern and required apply
        // whatever the kind.
        propertyDefinitionOptions.setCommonOptions(getCommonPropertyDefinitions(propDef));
        PropertyDefinition propertyDefinition = new PropertyDefinition(propDefinitionType, new PropertyName(propName));
        propertyDefinition.setOptions(Optional.of(propertyDefinitionOptions));
        return propertyDefinition;
    }

    /**
     * Accepts only the exact pattern dd/MM/yyyy HH:mm, with two-digit day, month, hour and minute
     * and a 24-hour clock. The local time is tied to ZoneId.systemDefault(), so the same string
     * gives different instants on JVMs set to different zones. A parse failure becomes an
     * IllegalArgumentException that quotes the expected format and the input.
     */
    protected Instant getInstantFromDateTimeString(String dateTime) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
        LocalDateTime localDateTime;
        try {
            localDateTime = LocalDateTime.parse(dateTime, formatter);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Date/time has to be in format dd/MM/yyyy HH:mm but got " + dateTime);
        }
        return localDateTime.atZone(ZoneId.systemDefault()).toInstant();
    }

    /**
     * "default" must be a JSON string when present; otherwise the options keep whatever default
     * they were created with.
     */
    private void setPropertyDefaultValue(JSONObject propDef, PropertyExpressionPropertyDefinitionOptions propertyDefinitionOptions) {
        Optional<Object> defaultValue = getOptionalValueFromJson("default", propDef);
        defaultValue.ifPresent(value -> propertyDefinitionOptions.setDefaultValue(Optional.of(new PropertyExpression((String) value))));
    }

    /**
     * The "values" key is preferred, and "allowedValues" is read only when "values" is absent.
     * Entries that are empty objects or have no "value" key are skipped. An entry marked selected
     * is stored as a default and, like every other entry, as an allowed value.
     */
    private void buildSelectPropertyDefinition(MultiValuedPropertyDefinitionOptions propertyDefinitionOptions, JSONObject propDef) {
        Optional<Object> props = getOptionalValueFromJson(VALUES, propDef);
        // "allowedValues" is consulted only as a fallback, so when both keys are present the
        // "allowedValues" array is ignored.
        if (!props.isPresent()) {
            props = getOptionalValueFromJson(ALLOWED_VALUES, propDef);
        }
        if (!props.isPresent()) {
            // Select-type definitions must list their options; neither key present stops the build
            // with this exception.
            throw new MissingFormatArgumentException("Missing values for in property definition - " + propDef);
        }
        JSONArray properties = (JSONArray) props.get();
        for (int i = 0; i < properties.length(); i++) {
            JSONObject propertyJson = (JSONObject) getValueFromJsonArray(i, properties);
            if (propertyJson.names().length() > 0) {
                Optional<Object> propValueOptional = getOptionalValueFromJson("value", propertyJson);
                if (propValueOptional.isPresent()) {
                    SelectPropertyValue propertyValue = new SelectPropertyValue((String) propValueOptional.get());
                    getOptionalValueFromJson("label", propertyJson)
                            .ifPresent(o -> propertyValue.setLabel(Optional.of(new PropertyLabel((String) o))));
                    // An entry marked selected on a single-select passes to setDefaultValue each
                    // time, so with several such entries the last one is the value passed last; a
                    // multi-select collects every one.
                    if (isDefaultValue(propertyJson)) {
                        if (propertyDefinitionOptions instanceof SelectPropertyDefinitionOptions) {
                            //can have only one value
                            ((SelectPropertyDefinitionOptions) propertyDefinitionOptions).setDefaultValue(Optional.of(propertyValue));
                        } else if (propertyDefinitionOptions instanceof MultiSelectPropertyDefinitionOptions) {
                            ((MultiSelectPropertyDefinitionOptions) propertyDefinitionOptions).addDefaultValue(propertyValue);
                        } else {
                            throw new UnsupportedOperationException("Cannot process property Definition: " + propertyValue.getLabel());
                        }
                    }
                    // Added after the default handling, so a default entry is also one of the
                    // allowed values, in the same array order.
                    propertyDefinitionOptions.addValue(propertyValue);
                }
            }
        }
    }

    /**
     * Returns the value of the "selected" key when one is found among the entry's key names, and
     * false when there is none. The value must be a JSON boolean, or the cast fails.
     */
    private boolean isDefaultValue(JSONObject propertyJson) {
        // a value is a default when its "selected" flag is true
        for (int i = 0; i < propertyJson.names().length(); i++) {
            if (((String) getValueFromJsonArray(i, propertyJson.names())).equalsIgnoreCase("selected")) {
                return (boolean) getValueFromJson("selected", propertyJson);
            }
        }
        return false;
    }

    /**
     * An index outside the array gives an empty Optional instead of an exception.
     */
    private Optional<Object> getOptionalValueFromJsonArray(int i, JSONArray names) {
        try {
            return Optional.of(names.get(i));
        } catch (JSONException e) {
        }
        return Optional.empty();
    }


    /**
     * Each of description, label, pattern and required is optional and set only when present.
     * "required" must be a JSON boolean. The result is always a present Optional, even when none
     * of the keys exist.
     */
    protected Optional<CommonPropertyDefinitionOptions> getCommonPropertyDefinitions(JSONObject propDef) {
        CommonPropertyDefinitionOptions propertyOptions = new CommonPropertyDefinitionOptions();
        getOptionalValueFromJson("description", propDef).
                ifPresent(o -> propertyOptions.setDescription(Optional.of(new PropertyDescription((String) o))));
        getOptionalValueFromJson("label", propDef)
                .ifPresent(o -> propertyOptions.setLabel(Optional.of(new PropertyLabel((String) o))));
        getOptionalValueFromJson("pattern", propDef)
                .ifPresent(o -> propertyOptions.setPattern(Optional.of(new PropertyPattern((String) o))));
        getOptionalValueFromJson("required", propDef)
                .ifPresent(o -> propertyOptions.setRequired((Boolean) o));

        return Optional.of(propertyOptions);
    }

    /**
     * "deployingUserOnly" must be true to win; false or absent falls through. Next,
     * "roleRestrictionData" with a "contextType" gives a role-based restriction whose roles come
     * from the required "roleRestrictions" string array. Role data without "contextType", or no
     * role data at all, gives the any-user restriction.
     */
    private TaskApprovalRestriction getApprovalRestriction(JSONObject stepJson) {
        Optional<Object> deployingUserOnlyOptional = getOptionalValueFromJson("deployingUserOnly", stepJson);
        if (deployingUserOnlyOptional.isPresent() && (boolean) deployingUserOnlyOptional.get()) {
            return new DeployingUserTaskApprovalRestriction();
        }
        Optional<Object> roleRestrictionDataOptional = getOptionalValueFromJson("roleRestrictionData", stepJson);
        if (roleRestrictionDataOptional.isPresent()) {
            Optional<Object> contextTypeOptional = getOptionalValueFromJson("contextType", (JSONObject) roleRestrictionDataOptional.get());
            if (contextTypeOptional.isPresent()) {
                RoleBasedTaskApprovalRestriction restriction = getRoleBasedTaskApprovalRestriction(contextTypeOptional);
                JSONArray roleRestrictions = (JSONArray) getMandatoryValueFromJson("roleRestrictions", (JSONObject) roleRestrictionDataOptional.get());
                for (int i = 0; i < roleRestrictions.length(); i++) {
                    restriction.addRestriction(new RoleRestriction(new RoleName((String) getValueFromJsonArray(i, roleRestrictions))));
                }
                return restriction;
            }
        }
        return new AnyUserTaskApprovalRestriction();
    }

    /**
     * "environment", "application" and "component" are accepted, ignoring case; any other context
     * type stops the build with UnsupportedOperationException. The Optional must be present when
     * this method is called.
     */
    private static RoleBasedTaskApprovalRestriction getRoleBasedTaskApprovalRestriction(Optional<Object> contextTypeOptional) {
        RoleBasedTaskApprovalRestriction restriction;
        String contextType = (String) contextTypeOptional.get();
        if (contextType.equalsIgnoreCase("environment")) {
            restriction = new RoleBasedTaskApprovalRestriction(RoleBasedTaskApprovalType.ENVIRONMENT);
        } else if (contextType.equalsIgnoreCase("application")) {
            restriction = new RoleBasedTaskApprovalRestriction(RoleBasedTaskApprovalType.APPLICATION);
        } else if (contextType.equalsIgnoreCase("component")) {
            restriction = new RoleBasedTaskApprovalRestriction(RoleBasedTaskApprovalType.COMPONENT);
        } else {
            throw new UnsupportedOperationException("Invalid context type for Manual task");
        }
        return restriction;
    }

    /**
     * The status must be present and non-empty, and "on" is mandatory. The empty-status message
     * from getInventoryStatusName is shared with the add-inventory-status step.
     */
    protected RemoveInventoryStatusStep createRemoveInventoryStatusStep(String stepName, JSONObject stepJson) {
        InventoryStatusName statusName = getInventoryStatusName(stepJson);
        RemoveInventoryStatusStep step = new RemoveInventoryStatusStep(sourcePosition, new StepName(stepName), statusName);
        JSONObject stepTerminationEvents = (JSONObject) getMandatoryValueFromJson("on", stepJson);
        step.setActionGroup(getActionGroupFromJson(stepTerminationEvents));
        return step;
    }

    /**
     * An empty "message" is rejected as well as a missing one. The step is returned for
     * buildStepFromJson to add.
     */
    protected AddProcessWarningStep createAddProcessWarningStep(String stepName, JSONObject stepJson) {
        String warningMessage = (String) getMandatoryValueFromJson("message", stepJson);
        if (warningMessage.isEmpty()) {
            throw new MissingStepDataException("Warning message cannot be empty in the Add Warning step");
        }
        AddProcessWarningStep step = new AddProcessWarningStep(sourcePosition, new StepName(stepName), new Warning(warningMessage));
        JSONObject stepTerminationEvents = (JSONObject) getMandatoryValueFromJson("on", stepJson);
        step.setActionGroup(getActionGroupFromJson(stepTerminationEvents));
        return step;
    }

    protected AddInventoryStatusStep createAddInventoryStatusStep(String stepName, JSONObject stepJson) {
        InventoryStatusName status = getInventoryStatusName(stepJson);
        AddInventoryStatusStep step = new AddInventoryStatusStep(sourcePosition, new StepName(stepName), status);
        addActionGroup(stepJson, step);
        return step;
    }

    /**
     * Shared by the add-inventory-status and remove-inventory-status creators, so both reject a
     * missing or empty "status" the same way.
     */
    protected InventoryStatusName getInventoryStatusName(JSONObject stepJson) {
        String statusName = (String) getMandatoryValueFromJson("status", stepJson);
        if (statusName.isEmpty()) {
            throw new MissingStepDataException("Status cannot be empty in Add Inventory Step");
        }
        return new InventoryStatusName(statusName);
    }

    /**
     * Here "on" holds "finish" and "start" directly, not the success, failure and complete groups
     * used by other steps. Any value under "finish" adds one finish action, and it is added before
     * the start actions. "on" is read with getValueFromJson, so a missing key gives a
     * RuntimeException.
     */
    protected JoinStep createJoinStep(String stepName, JSONObject stepJson) {
        JoinStep step = new JoinStep(sourcePosition, new StepName(stepName));
        JSONObject eventJson = (JSONObject) getValueFromJson("on", stepJson);
        if (getOptionalValueFromJson("finish", eventJson).isPresent()) {
            StepActionFinish finishAction = new StepActionFinish(stepGraph.getFinishStep());
            step.addAction(finishAction);
        }
        Optional<Object> startEvents = getOptionalValueFromJson("start", eventJson);
        if (startEvents.isPresent()) {
            JSONArray targetSteps = (JSONArray) startEvents.get();
            for (int i = 0; i < targetSteps.length(); i++) {
                String targetStepName = (String) getValueFromJsonArray(i, targetSteps);
                StepActionStart actionStart = new StepActionStart(new StepName(targetStepName));
                step.addAction(actionStart);
            }
        }
        return step;
    }
    /**
     * "evaluate" and a non-empty "case" object are required. Each key that equals "default",
     * ignoring case, becomes the default case; every other key becomes a match case whose match
     * text is the key as written. For example,
     * {"prod":{"start":["deploy"]},"default":{"finish":["x"]}} gives a "prod" case starting deploy
     * and a default case that finishes.
     */
    public SwitchStep createSwitchStep(String stepName, JSONObject stepJson) {
        String switchCaseExpression = (String)getMandatoryValueFromJson("evaluate", stepJson);
        PropertyNameOrExpression switchExpression = PropertyNameOrExpression.create(switchCaseExpression);
        SwitchStep step = new SwitchStep(sourcePosition, new StepName(stepName), switchExpression);

        JSONObject switchCases = (JSONObject) getMandatoryValueFromJson("case", stepJson);
        if (switchCases.length() == 0) {
            throw new MissingStepDataException("There should be at least 1 case in a Switch Step");
        }
        Iterator<String> kases = switchCases.keys();
        while (kases.hasNext()) {
            String kase = kases.next();
            // Each case value must be a JSON object of event arrays; another kind of value fails
            // this cast.
            JSONObject kaseEvents = (JSONObject) getValueFromJson(kase, switchCases);
            if (kase.equalsIgnoreCase("default")) {
                SwitchStep.SwitchStepDefaultCase defaultKase = new SwitchStep.SwitchStepDefaultCase();
                step.setDefaultCase(Optional.of(defaultKase));
                addTargetsToKaseEvents(kaseEvents, defaultKase);
            } else {
                SwitchStep.SwitchStepMatchCase userDefinedKase = new SwitchStep.SwitchStepMatchCase(new CaseMatch(kase));
                step.addMatchCase(userDefinedKase);
                addTargetsToKaseEvents(kaseEvents, userDefinedKase);
            }

        }
        return step;
    }

    /**
     * Every value must be a JSON array. An empty array is skipped, so "finish": [] adds no finish
     * action. A non-empty "finish" array adds exactly one finish action, whatever it contains.
     * Keys other than "start" and "finish" are ignored.
     */
    private void addTargetsToKaseEvents(JSONObject kaseEvents, SwitchStep.SwitchStepCase theKase) {
        Iterator<String> kaseEventsKeys = kaseEvents.keys();
        while (kaseEventsKeys.hasNext()) {
            String kaseEvent = kaseEventsKeys.next();

            JSONArray targets = (JSONArray) getValueFromJson(kaseEvent, kaseEvents);
            if (targets.length() == 0) {
                continue;
            }
            if (kaseEvent.equalsIgnoreCase("start")) {
                for (int i = 0; i < targets.length(); i++) {
                    String target = (String) getValueFromJsonArray(i, targets);
                    StepActionStart startAction = new StepActionStart(new StepName(target));
                    theKase.addAction(startAction);
                }
            } else if (kaseEvent.equalsIgnoreCase("finish")) {
                StepActionFinish stepActionFinish = new StepActionFinish(stepGraph.getFinishStep());
                theKase.addAction(stepActionFinish);
            }
        }


    }

    /**
     * Shares getLockExpression with the acquire-lock creator, so both reject a missing or empty
     * "lock" the same way.
     */
    protected ReleaseLockStep createReleaseLockStep(String stepName, JSONObject stepJson) {
        LockExpression lockExpression = getLockExpression(stepJson);
        ReleaseLockStep step = new ReleaseLockStep(sourcePosition, new StepName(stepName), lockExpression);
        addActionGroup(stepJson, step);
        return step;
    }

    protected AcquireLockStep createAcquireLockStep(String stepName, JSONObject stepJson) {
        LockExpression lockExpression = getLockExpression(stepJson);
        AcquireLockStep step = new AcquireLockStep(sourcePosition, new StepName(stepName), lockExpression);
        addActionGroup(stepJson, step);
        return step;
    }

    /**
     * "snapshot" and "application" must both be present and non-empty. A missing key fails before
     * an empty one is checked, because both reads come first. Both values become
     * PropertyExpressions.
     */
    protected LockSnapshotStep createLockSnapshotStep(String stepName, JSONObject stepJson) {
        String snapshotValue = (String) getMandatoryValueFromJson("snapshot", stepJson);
        String applicationValue = (String) getMandatoryValueFromJson("application", stepJson);
        if (snapshotValue.isEmpty()) {
            throw new MissingStepDataException("Snapshot in Lock Snapshot step cannot be blank");
        }
        if (applicationValue.isEmpty()) {
            throw new MissingStepDataException("Application in Lock Snapshot step cannot be blank");
        }
        LockSnapshotStep step = new LockSnapshotStep(sourcePosition, new StepName(stepName), new PropertyExpression(snapshotValue), new PropertyExpression(applicationValue));
        addActionGroup(stepJson, step);

        return step;
    }

    /**
     * Checks for an empty string only, so a value made of spaces is accepted.
     */
    protected LockExpression getLockExpression(JSONObject stepJson) {
        String lockExpressionValue = (String) getMandatoryValueFromJson("lock", stepJson);
        if (lockExpressionValue.isEmpty()) {
            throw new MissingStepDataException("Lock Expression in Lock step cannot be blank");
        }
        return new LockExpression(lockExpressionValue);
    }

    /**
     * When "resource-path" is absent, the step gets the property reference "${p:resource.path}".
     * ignore-child-warnings defaults to false. Unlike the application process steps, no fail-fast
     * flag is read, and properties are optional.
     */
    public RunGenericProcessStep createGenericProcessStep(String stepName, JSONObject stepJson) {
        ProcessName processName = new ProcessName((String) getValueFromJson("process", stepJson));
        RunGenericProcessStep step = new RunGenericProcessStep(sourcePosition, new StepName(stepName), processName);
        Optional<Object> resourcePathOptional = getOptionalValueFromJson("resource-path", stepJson);
        String resourcePath = resourcePathOptional.map(o -> (String) o).orElse("${p:resource.path}");
        step.setResourcePath(Optional.of(new ResourcePath(resourcePath)));
        Optional<Object> ignoreChildWarningsOptional = getOptionalValueFromJson("ignore-child-warnings", stepJson);
        step.setIgnoreChildWarnings(ignoreChildWarningsOptional.map(o -> (boolean) o).orElse(false));

        addActionGroup(stepJson, step);
        getOptionalValueFromJson("properties", stepJson).ifPresent(o -> addPropertiesToStep(step, (JSONObject) o));
        return step;
    }

    /**
     * Each name in the "start" array becomes a start action on the graph's start step; "finish",
     * ignoring case, becomes a finish action. For example, ["build","finish"] adds a start of
     * build followed by a finish. A missing "start" key triggers the special message in
     * getValueFromJson.
     */
    private void createStartStep(JSONObject stepJson) {
        JSONArray targetSteps = (JSONArray) getValueFromJson("start", stepJson);
        for (int i = 0; i < targetSteps.length(); i++) {
            String targetStepName = (String) getValueFromJsonArray(i, targetSteps);
            if (!targetStepName.equalsIgnoreCase("finish")) {
                StepActionStart actionStart = new StepActionStart(new StepName(targetStepName));
                // add to start step
                stepGraph.getStartStep().addAction(actionStart);
            } else {
                //action to finish
                StepActionFinish finish = new StepActionFinish(stepGraph.getFinishStep());
                stepGraph.getStartStep().addAction(finish);
            }
        }
    }

    /**
     * Only "process" is read besides "on" and the optional properties; no component, resource or
     * concurrency settings apply to this step type.
     */
    protected ComponentRunComponentProcessStep createComponentRunComponentProcessStep(String stepName, JSONObject stepJson) {
        ProcessName processName = new ProcessName((String) getValueFromJson("process", stepJson));
        ComponentRunComponentProcessStep step = new ComponentRunComponentProcessStep(sourcePosition, new StepName(stepName), processName);
        addActionGroup(stepJson, step);
        addProperties(stepJson, step);
        return step;
    }

    /**
     * Accepts any PropertyContainer, so it serves both application and component process steps;
     * with no "properties" key it does nothing.
     */
    private void addProperties(JSONObject stepJson, PropertyContainer step) {
        Optional<Object> optionalProperties = getOptionalValueFromJson("properties", stepJson);
        optionalProperties.ifPresent(o -> addPropertiesToStep(step, (JSONObject) o));
    }

    /**
     * "plugin" and "command" are read with getValueFromJson, while "on" and "properties" are
     * mandatory. A missing "properties" raises MissingFormatArgumentException.
     * "postProcessingScript" is considered only after properties were added, and it is ignored
     * when "properties" is missing because that branch throws first.
     */
    public PluginStep createPluginStep(String stepName, JSONObject stepJson) {
        String pluginName = (String) getValueFromJson("plugin", stepJson);
        String commandName = (String) getValueFromJson("command", stepJson);
        PluginStep step = new PluginStep(sourcePosition, new StepName(stepName), new PluginName(pluginName), new PluginCommandName(commandName));
        JSONObject stepTerminationEvents =  (JSONObject) getMandatoryValueFromJson("on", stepJson);
        ActionGroup actionGroup = getActionGroupFromJson(stepTerminationEvents);
        step.setActionGroup(actionGroup);
        Optional<Object> optionalProperties =  getOptionalValueFromJson("properties", stepJson);
        if(optionalProperties.isPresent()){
            addPropertiesToStep(step, (JSONObject)optionalProperties.get());
            getOptionalValueFromJson("postProcessingScript", stepJson).ifPresent(pps-> addPostProcessingProperties(step, (JSONObject) pps));
        }else{
            throw new MissingFormatArgumentException("Properties are mandatory for Plugin step as they contain only plugin step information");
        }

        return step;
    }

    /**
     * Each key of the post-processing object becomes a property on the step's post-processing
     * list. Its value is turned into text by getValueAsString, which also handles script files and
     * arrays.
     */
    private void addPostProcessingProperties(PluginStep step, JSONObject postProcessingProperties) {
        Iterator<String> props = postProcessingProperties.keys();
        while (props.hasNext()) {
            String propName = props.next();
            PropertyName propertyName = new PropertyName(propName);
            Object value = getValueFromJson(propName, postProcessingProperties);
            String valueAsString = getValueAsString(value, propName);
            PropertyExpression propertyExpression = new PropertyExpression(valueAsString);
            Property property = new Property(propertyName, propertyExpression);
            step.addPostProcessingProperty(property);
        }
    }

    /**
     * An array becomes its JSON text, so ["a","b"] becomes the string ["a","b"] with quotes kept.
     * A string is used as is, except when the key is "body" and the value starts with
     * "scriptFile": then ScriptInjector supplies the text. Numbers, booleans and objects are
     * rejected with IllegalArgumentException.
     */
    private String getValueAsString(Object value, String propName) {
        String valueAsString;
        if(value instanceof JSONArray){
            JSONArray array = (JSONArray)value;
            valueAsString = array.toString();
        }else if(value instanceof String){
            if (propName.equals(BODY) && ((String) value).startsWith(SCRIPT_FILE)) {
                // provided as a file
                ScriptInjector scriptInjector = new ScriptInjector();
                valueAsString = String.valueOf(scriptInjector.extractScriptBodyFromFile((String)value));
            }else{
                //string value
                valueAsString = (String)value;
            }
        }else{
            throw new IllegalArgumentException("Unsupported value type for property: " + propName);
        }
        return valueAsString;
    }

    /**
     * Every property value must be a JSON string; a number or boolean fails the cast with
     * ClassCastException. Properties are added in the JSONObject's key iteration order.
     */
    private void addPropertiesToStep(PropertyContainer step, JSONObject stepProperties) {
        Iterator<String> props = stepProperties.keys();
        while (props.hasNext()) {
            String propName = props.next();
            PropertyName propertyName = new PropertyName(propName);
            String value = (String) getValueFromJson(propName, stepProperties);
            PropertyExpression propertyExpression = new PropertyExpression(value);
            Property property = new Property(propertyName, propertyExpression);
            step.addProperty(property);
        }
    }

    /**
     * Accepts "success", "failure", and either "always" or "complete" as two names for the
     * completion event, ignoring case; any other key throws. Each value must be an object handled
     * by addStepActionsToEvent. For example, {"success":{"start":["b"]},"failure":{"finish":true}}
     * starts b on success and finishes on failure.
     */
    private ActionGroup getActionGroupFromJson(JSONObject stepTerminationEvents) {
        Iterator<String> events = stepTerminationEvents.keys();
        ActionGroup actionGroup = new ActionGroup();
        while (events.hasNext()) {
            String event = events.next();
            ActionsOnEvent eventTypeAction;
            if (event.equalsIgnoreCase("success")) {
                eventTypeAction = new ActionsOnEvent(ActionsOnEvent.Event.SUCCESS);
                // The ActionsOnEvent is placed in the group before its actions are added, so the
                // same object receives them on the last line of the loop.
                actionGroup.setActionsOnSuccess(Optional.of(eventTypeAction));
            } else if (event.equalsIgnoreCase("failure")) {
                eventTypeAction = new ActionsOnEvent(ActionsOnEvent.Event.FAILURE);
                actionGroup.setActionsOnFailure(Optional.of(eventTypeAction));
            } else if (event.equalsIgnoreCase("always") || event.equalsIgnoreCase("complete")) {
                eventTypeAction = new ActionsOnEvent(ActionsOnEvent.Event.COMPLETE);
                actionGroup.setActionsOnComplete(Optional.of(eventTypeAction));
            }else{
                throw new  RuntimeException("Unsupported event Type " + event);
            }
            addStepActionsToEvent(eventTypeAction, (JSONObject) getValueFromJson(event, stepTerminationEvents));

        }
        return actionGroup;
    }

    /**
     * "start" must be an array of step names. Any value under "finish" adds one finish action,
     * with no check for emptiness, unlike switch cases. Other keys are ignored.
     */
    private void addStepActionsToEvent(ActionsOnEvent actionsOnEvent, JSONObject eventActions) {
        Iterator<String> actions = eventActions.keys();
        while (actions.hasNext()) {
            String action = actions.next();
            if (action.equalsIgnoreCase("start")) {
                JSONArray targetSteps = (JSONArray) getValueFromJson("start", eventActions);
                for (int i = 0; i < targetSteps.length(); i++) {
                    actionsOnEvent.addAction(new StepActionStart(new StepName((String) getValueFromJsonArray(i, targetSteps))));
                }
            } else if (action.equalsIgnoreCase("finish")) {
                // Always this builder's finish step, so a finish inside a child process ends the
                // child graph, not the parent.
                actionsOnEvent.addAction(new StepActionFinish(stepGraph.getFinishStep()));
            }
        }
    }

    /**
     * Only a missing key is turned into MissingStepDataException. A value that is not an object
     * passes the lookup and fails the cast with ClassCastException.
     */
    private JSONObject getStepDataFor(String stepName) {
        try {
            return (JSONObject) userJson.get(stepName);
        } catch (JSONException e) {
            throw new MissingStepDataException("Unable to find step definition for step " + stepName);
        }
    }


    /**
     * The uniqueness checks and the default-versus-pattern check run first. The name and anchor
     * maps are filled next, and the target, orphan and cycle checks run last. A ParseException
     * from any processor propagates at once, and the processors after it do not run.
     */
    private void validations() throws ParseException {
        new CheckStepNameUniquenessProcessor().process(stepGraph);
        new CheckStepAnchorUniquenessProcessor().process(stepGraph);
        new CheckPropertyNameUniquenessProcessor().process(stepGraph);
        new CheckPropertyDefinitionNameUniquenessProcessor().process(stepGraph);
        new CheckPropertyDefinitionDefaultsAgainstPatternsProcessor().process(stepGraph);
        //preprocessors
        new PopulateStepByNameMapProcessor().process(stepGraph);
        new PopulateStepByAnchorMapProcessor().process(stepGraph);
        new CheckMissingActionTargetProcessor().process(stepGraph);
        new CheckNoOrphansProcessor().process(stepGraph);
        new CheckNoCyclesProcessor().process(stepGraph);
    }

    /**
     * Unchecked, so it passes through the create methods without being declared. It is raised for
     * missing mandatory keys and for required strings that are empty.
     */
    static class MissingStepDataException extends RuntimeException {
        MissingStepDataException(String message) {
            super(message);
        }
    }

    static class InvalidStepDataException extends RuntimeException {
        InvalidStepDataException(String message) {
            super(message);
        }
    }

    /**
     * For a missing key, throws a RuntimeException wrapping the JSONException. The exception is
     * when the message reports that "start" was not found: then it calls
     * ErrorHandler.printErrorAndExit with an explanatory message. The final null is returned only
     * if that call returns.
     */
    Object getValueFromJson(String key, JSONObject json) {
        try {
            return json.get(key);
        } catch (JSONException e) {
            if (e.getMessage().contains("JSONObject[\"start\"] not found")) {
                ErrorHandler.printErrorAndExit(e.getMessage() + " Process design is incomplete as there are no plugin steps other than start and finish. Please verify!");
            } else {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Any JSONException from the lookup becomes an empty Optional, so a missing key and an
     * unreadable value look the same to callers.
     */
    Optional<Object> getOptionalValueFromJson(String key, JSONObject json) {
        try {
            return Optional.of(json.get(key));
        } catch (JSONException e) {
        }
        return Optional.empty();

    }

    /**
     * An index out of range becomes an unchecked RuntimeException wrapping the JSONException.
     */
    Object getValueFromJsonArray(int index, JSONArray array) {
        try {
            return array.get(index);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The error message includes the whole JSON object that lacks the key, so the offending step
     * can be found in the input.
     */
    Object getMandatoryValueFromJson(String key, JSONObject json) {
        Optional<Object> obj = getOptionalValueFromJson(key, json);
        if (obj.isPresent()) {
            return obj.get();
        } else {
            throw new MissingStepDataException("Missing data for " + key + " in json " + json);
        }
    }

    /**
     * Returns the enum constant name directly; the caller's toUpperCase leaves both possible
     * values unchanged.
     */
    private String getRollbackTypeString(JSONObject stepJson) {
        String rollbackTypeString;
        if (((String) getValueFromJson("rollback-type", stepJson)).equalsIgnoreCase("remove-undesired-incremental-versions")) {
            rollbackTypeString = "UNDESIRED";
        } else {
            rollbackTypeString = "LAST_DEPLOYED";
        }
        return rollbackTypeString;
    }

    /**
     * Applies the resource-process settings first and then requires "max-concurrent-components".
     * String.valueOf accepts a JSON number or string, so 5 and "5" both become "5".
     */
    private void setMiscellaneousSettingsForAppMultiComp(JSONObject stepJson, AppMultiComponentStep step) {
        setMiscellaneousSettingsForAppResourceProcess(stepJson, step);
        String maxConcurrentComponents = String.valueOf(getValueFromJson("max-concurrent-components", stepJson));
        step.setMaxConcurrentComponents(Concurrency.createFromJsonString(maxConcurrentComponents));
    }

    /**
     * Adds max-concurrent-processes on top of the two flags, with -1 passed on when it is absent.
     */
    private void setMiscellaneousSettingsForAppResourceProcess(JSONObject stepJson, AppProcessResourceStep step) {
        setMiscellaneousSettingsForAppProcess(stepJson, step);
        step.setMaxConcurrentProcesses(getMaxConcurrentProcesses(stepJson));
    }

    /**
     * Both flags default to false when absent. When present, they must be JSON booleans, or the
     * unboxing cast fails.
     */
    private void setMiscellaneousSettingsForAppProcess(JSONObject stepJson, AppProcessStep step) {
        Optional<Object> failFastOptional = getOptionalValueFromJson("fail-fast", stepJson);
        step.setFailFast(failFastOptional.map(o -> (boolean) o).orElse(false));
        Optional<Object> ignoreChildWarningsOptional = getOptionalValueFromJson("ignore-child-warnings", stepJson);
        step.setIgnoreChildWarnings(ignoreChildWarningsOptional.map(o -> (boolean) o).orElse(false));
    }

    private Concurrency getMaxConcurrentProcesses(JSONObject stepJson) {
        return getConcurrency(stepJson, "max-concurrent-processes");
    }

    private Concurrency getMaxConcurrentAgents(JSONObject stepJson) {
        return getConcurrency(stepJson, "max-concurrent-agents");
    }

    private Concurrency getMaxConcurrentTags(JSONObject stepJson) {
        return getConcurrency(stepJson, "max-concurrent-tags");
    }



    private Concurrency getMaxConcurrentComponents(JSONObject stepJson) {
        return getConcurrency(stepJson, "max-concurrent-components");
    }
    /**
     * An absent key gives maxConcurrency -1, which is passed on as "-1". A present value is cast
     * to int, so it must be held as an Integer; a string or a fraction fails the cast. For
     * example, 4 becomes "4".
     */
    private Concurrency getConcurrency(JSONObject stepJson, String concurrencyType) {
        int maxConcurrency = -1;
        Optional<Object> maxConcurrencyOptional = getOptionalValueFromJson(concurrencyType, stepJson);
        if (maxConcurrencyOptional.isPresent()) {
            maxConcurrency = (int) maxConcurrencyOptional.get();
        }
        return Concurrency.createFromJsonString(String.valueOf(maxConcurrency));
    }

    /**
     * Only "selected-with-process", ignoring case, maps to "selected"; every other value, a
     * misspelling included, maps to "ALL_EXISTING".
     */
    private String getUninstallVersionType(JSONObject stepJson) {
        String uninstallVersionsType;
        if (((String) getValueFromJson("select-versions", stepJson)).equalsIgnoreCase("selected-with-process")) {
            uninstallVersionsType = "selected";
        } else {
            uninstallVersionsType = "ALL_EXISTING";
        }
        return uninstallVersionsType;
    }

    /**
     * Requires "on" and replaces any action group already on the step with one built from it.
     */
    private void addActionGroup(JSONObject stepJson, ActionGroupStep step) {
        JSONObject stepTerminationEvents = (JSONObject) getMandatoryValueFromJson("on", stepJson);
        ActionGroup actionGroup = getActionGroupFromJson(stepTerminationEvents);
        step.setActionGroup(actionGroup);
    }

    /**
     * Fetches the full tag list for the object type given in the URL on every call, with no cache.
     * A server error or an unparsable response is rethrown as an unchecked RuntimeException.
     */
    private Optional<String> getTagId(String url, String tagName) {
        ServerDataGetter dataGetter = ServerDataGetter.getDataGetter();
        String response;
        try {
            response = dataGetter.getDataFromServer(url);
        } catch (ServerDataGetter.MissingDataException e) {
            throw new RuntimeException(e);
        }
        try {
            return getTagIdFromResponse(response, tagName);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The response must be a JSON array of objects, each with "name" and "id" strings. Names are
     * compared exactly, with case significant, and the first match wins. An empty Optional means
     * no entry had that name.
     */
    private Optional<String> getTagIdFromResponse(String response, String tagName) throws JSONException {
        // Parse the response JSON
        JSONArray tagArr = new JSONArray(response);
        // Iterate over tag objects
        for (int i = 0; i < tagArr.length(); i++) {
            JSONObject tagObj = tagArr.getJSONObject(i);
            // Compare tag name
            if (tagObj.getString("name").equals(tagName)) {
                // Return tag ID if found
                return Optional.of(tagObj.getString("id"));
            }
        }
        // If tag with specified name is not found, return an empty optional
        return Optional.empty();
    }

    /**
     * A 36-character value is stored as the tag ID without escaping. Any other value is looked up
     * in the component-tag list, and an unknown name triggers ErrorHandler.printErrorAndExit with
     * the tag and step names.
     */
    private void setComponentTag(String componentTagValue, AppMultiComponentStep step) {
        if (componentTagValue.length() == 36) {
            step.setByComponentTag(Optional.of(new ComponentTagName(componentTagValue)));
        } else {
            Optional<String> tagId = getTagId("/cli/tags?objectType=Component", componentTagValue);
            if (tagId.isPresent()) {
                step.setByComponentTag(Optional.of(new ComponentTagName(tagId.get())));
            } else {
                ErrorHandler.printErrorAndExit("Unable to find component tag " + componentTagValue + " for step '" + step.getName().getValue() + "'.");
            }
        }
    }

    /**
     * Same rule as setComponentTag, but it queries resource tags and sets the step's resource-tag
     * selection. Unlike the for-each creators, it does not escape the ID.
     */
    private void setResourceTag(String resourceTagValue, AppProcessResourceStep step) {
        if (resourceTagValue.length() == 36) {
            step.setByResourceTag(Optional.of(new ResourceTagName(resourceTagValue)));
        } else {
            Optional<String> tagId = getTagId("/cli/tags?objectType=Resource", resourceTagValue);
            if (tagId.isPresent()) {
                step.setByResourceTag(Optional.of(new ResourceTagName(tagId.get())));
            } else {
                ErrorHandler.printErrorAndExit("Unable to find Resource Tag with name '" + resourceTagValue + "' for step '" + step.getName().getValue() + "'.");
            }
        }
    }

}
