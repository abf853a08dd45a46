/*
 * Walks a step graph and builds one JSON object that holds an entry for every step, keyed by step
 * name. StepGraphProcessor drives the walk and calls processStep once per step. Each call makes a
 * fresh stepJson, fills it from the step's type through the process*Step helpers, adds properties
 * and on-event transitions, then stores it in processJson. For a container step, a nested instance
 * built by createNestedInstance walks the inner graph. processStepGraphContainerEnd then hangs
 * that instance's processJson on the container's entry. Transitions are written as lists of target
 * step names, with "finish" standing for the finish step.
 */
package ucd.pacc.download;

import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.model.AbstractForEachStep;
import ucd.pacc.model.AbstractInventoryStatusStep;
import ucd.pacc.model.AbstractLockStep;
import ucd.pacc.model.AbstractManualTaskStep;
import ucd.pacc.model.ActionGroup;
import ucd.pacc.model.ActionGroupStep;
import ucd.pacc.model.AddProcessWarningStep;
import ucd.pacc.model.AppComponentStep;
import ucd.pacc.model.AppMultiComponentStep;
import ucd.pacc.model.AppProcessResourceStep;
import ucd.pacc.model.AppProcessStep;
import ucd.pacc.model.AppRemovalProcessStep;
import ucd.pacc.model.ApplicationRunComponentProcessStep;
import ucd.pacc.model.ComponentRunComponentProcessStep;
import ucd.pacc.model.DeployingUserTaskApprovalRestriction;
import ucd.pacc.model.FinishStep;
import ucd.pacc.model.ForEachAgentStep;
import ucd.pacc.model.ForEachResourceTagStep;
import ucd.pacc.model.GenericManualTaskStep;
import ucd.pacc.model.IdentityBasedTaskApprovalRestriction;
import ucd.pacc.model.InventoryStep;
import ucd.pacc.model.JoinStep;
import ucd.pacc.model.LockSnapshotStep;
import ucd.pacc.model.PluginStep;
import ucd.pacc.model.Property;
import ucd.pacc.model.PropertyContainer;
import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.model.RemovalType;
import ucd.pacc.model.RoleBasedTaskApprovalRestriction;
import ucd.pacc.model.RoleRestriction;
import ucd.pacc.model.RollbackRemovalType;
import ucd.pacc.model.RunGenericProcessStep;
import ucd.pacc.model.RunOnFirstOnlineResourceOnlyStep;
import ucd.pacc.model.RunOperationalProcessForMultipleComponentsStep;
import ucd.pacc.model.SetFinalProcessStatusStep;
import ucd.pacc.model.StartStep;
import ucd.pacc.model.Step;
import ucd.pacc.model.StepAction;
import ucd.pacc.model.StepActionFinish;
import ucd.pacc.model.StepGraphContainer;
import ucd.pacc.model.StepName;
import ucd.pacc.model.Stringish;
import ucd.pacc.model.SwitchStep;
import ucd.pacc.model.TaskApprovalRestriction;
import ucd.pacc.util.StepGraphProcessor;

/**
 * Writes a StepGraph as the user's process design: the JSON that upload/StepGraphBuilder reads.
 * Each step is a key holding its "type" and settings; the graph's first steps are under "start".
 */
public class UcdToUserJsonConvertor extends StepGraphProcessor<UcdToUserJsonConvertor> {
    /**
     * The value written for a transition to the finish step. StepGraphBuilder needs only the
     * "finish" key, except in switch cases, where the value must be a non-empty array.
     */
    private static final String FINISH = "finish";

    /**
     * Handed on to every nested instance, so post-processing scripts in child graphs go to the
     * same directory as the top graph's.
     */
    private final String processName;
    /**
     * Gathers the entry of every step this instance processes; a nested graph's steps go into the
     * nested instance's own object instead.
     */
    private final JSONObject processJson = new JSONObject();
    /**
     * Used for select-type property options and also as the single writer behind every put call in
     * this class.
     */
    private final PropertyDefinitionToUserJsonConvertor propertyDefinitionConvertor = new PropertyDefinitionToUserJsonConvertor();
    /**
     * The current step's JSON, still set when a container step's nested graph is handed back.
     */
    private JSONObject stepJson;

    /**
     * The process name is the directory that post-processing script bodies are written to.
     */
    public UcdToUserJsonConvertor(String processName) {
        this.processName = processName;
    }

    public JSONObject getProcessJson() {
        // Returns the object itself rather than a copy, so later edits by the caller change what
        // this instance holds.
        checkExecuted();
        return processJson;
    }

    @Override
    protected UcdToUserJsonConvertor createNestedInstance() {
        // Only the process name is shared; the new instance starts with an empty processJson and
        // no current step.
        return new UcdToUserJsonConvertor(processName);
    }

    @Override
    protected void processStep(Step step) {
        // The finish step has no entry: transitions name it with the "finish" key.
        if (step instanceof FinishStep) {
            return;
        }
        // The field keeps pointing at this object after processStep returns, which lets
        // processStepGraphContainerEnd add the child graph to the right entry.
        stepJson = new JSONObject();
        put(stepJson, "type", step.getPacStepKeyword());
        // The first matching branch wins, so a step that is an instance of two of these bases is
        // written only by the earlier branch; keep more specific checks above broader ones when
        // adding types.
        if (step instanceof StartStep) {
            // The start entry holds one list of the first steps, with "finish" for the finish step.
            put(stepJson, "start", getTargetNames(((StartStep) step).getActions()));
        } else if (step instanceof PluginStep) {
            processPluginStep((PluginStep) step);
        } else if (step instanceof JoinStep) {
            put(stepJson, "on", createActionsJson(((JoinStep) step).getActions()));
        } else if (step instanceof SwitchStep) {
            processSwitchStep((SwitchStep) step);
        } else if (step instanceof AbstractLockStep) {
            put(stepJson, "lock", ((AbstractLockStep) step).getLock().getValue());
        } else if (step instanceof LockSnapshotStep) {
            put(stepJson, "snapshot", ((LockSnapshotStep) step).getSnapshot().getValue());
            put(stepJson, "application", ((LockSnapshotStep) step).getApplication().getValue());
        } else if (step instanceof AbstractInventoryStatusStep) {
            put(stepJson, "status", ((AbstractInventoryStatusStep) step).getStatus().getValue());
        } else if (step instanceof AddProcessWarningStep) {
            put(stepJson, "message", ((AddProcessWarningStep) step).getWarning().getValue());
        } else if (step instanceof SetFinalProcessStatusStep) {
            // StepGraphBuilder upper-cases the status before it looks up the server's keyword.
            put(stepJson, "status", ((SetFinalProcessStatusStep) step).getStatus().getJsonKeyword());
        } else if (step instanceof RunGenericProcessStep) {
            processRunGenericProcessStep((RunGenericProcessStep) step);
        } else if (step instanceof ComponentRunComponentProcessStep) {
            put(stepJson, "process", ((ComponentRunComponentProcessStep) step).getProcess().getValue());
        } else if (step instanceof AppProcessStep) {
            processAppProcessStep((AppProcessStep) step);
        } else if (step instanceof AbstractForEachStep) {
            processForEachStep((AbstractForEachStep) step);
        } else if (step instanceof AbstractManualTaskStep) {
            processManualTaskStep((AbstractManualTaskStep) step);
        } else {
            // An unknown step type stops the whole conversion rather than writing an entry without
            // its settings.
            throw new RuntimeException("unimplemented step: " + step.getClass().getName());
        }
        // StepGraphBuilder reads no properties for the multi-component steps.
        if (step instanceof PropertyContainer && !(step instanceof AppMultiComponentStep)) {
            // Written after the type-specific keys; each property name maps to its expression
            // text, as built by createPropertiesJson.
            put(stepJson, "properties", createPropertiesJson(((PropertyContainer) step).getProperties()));
        }
        if (step instanceof ActionGroupStep) {
            put(stepJson, "on", createActionGroupJson(((ActionGroupStep) step).getActionGroup()));
        }
        // Keyed by name, not anchor, since transitions name their targets.
        put(processJson, step.getName().getValue(), stepJson);
    }

    @Override
    protected void processStepGraphContainerEnd(UcdToUserJsonConvertor nested, StepGraphContainer container) {
        // Reads the nested instance's field directly rather than through getProcessJson, and
        // writes into whatever entry stepJson points at, which is the container that started the
        // nested walk.
        put(stepJson, "child-process", nested.processJson);
    }

    protected void processPluginStep(PluginStep step) {
        put(stepJson, "plugin", step.getPlugin().getValue());
        put(stepJson, "command", step.getCommand().getValue());
        // A post-processing script body goes to a .js file under the process name's directory.
        if (!step.getPostProcessingProperty().isEmpty()) {
            try {
                // The post-processing properties are turned into one JSON text.
                // PostProcessingBodyGetter makes the stored value from that text and the process
                // name. Its JSONException is rethrown unchecked so processStep needs no throws
                // clause.
                String script = createPropertiesJson(step.getPostProcessingProperty()).toString();
                put(stepJson, "postProcessingScript", PostProcessingBodyGetter.getFinalContent(script, processName));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Each case lists its targets under "start" and "finish"; the default case is keyed "default".
     */
    protected void processSwitchStep(SwitchStep step) {
        put(stepJson, "evaluate", step.getExpression().getValue());
        JSONObject casesJson = new JSONObject();
        // Each match value becomes a key of the "case" object, and its actions are written by
        // createActionsJson. For example, a case matching "prod" with actions to A and to finish
        // gives "prod": {"start": ["A"], "finish": ["finish"]}.
        for (SwitchStep.SwitchStepMatchCase kase : step.getMatchCases()) {
            put(casesJson, kase.getMatch().getValue(), createActionsJson(kase.getActions()));
        }
        // A switch step without a default case writes no "default" key.
        step.getDefaultCase().ifPresent(kase -> put(casesJson, "default", createActionsJson(kase.getActions())));
        put(stepJson, "case", casesJson);
    }

    /**
     * A missing resource path is left out; StepGraphBuilder then uses ${p:resource.path}.
     */
    protected void processRunGenericProcessStep(RunGenericProcessStep step) {
        put(stepJson, "process", step.getProcess().getValue());
        // Written only when a path is present; "ignore-child-warnings" below is always written.
        step.getResourcePath().ifPresent(path -> put(stepJson, "resource-path", path.getValue()));
        put(stepJson, "ignore-child-warnings", step.isIgnoreChildWarnings());
    }

    /**
     * The application-process steps: the settings of each level of the hierarchy that the step
     * belongs to.
     */
    protected void processAppProcessStep(AppProcessStep step) {
        put(stepJson, "process", step.getProcess().getValue());
        put(stepJson, "fail-fast", step.isFailFast());
        put(stepJson, "ignore-child-warnings", step.isIgnoreChildWarnings());
        // These are separate if tests, not else-if, because one step can be several of these kinds
        // at once; each kind adds only its own keys.
        if (step instanceof AppComponentStep) {
            put(stepJson, "component", ((AppComponentStep) step).getComponent().getValue());
        }
        if (step instanceof AppProcessResourceStep) {
            AppProcessResourceStep resourceStep = (AppProcessResourceStep) step;
            put(stepJson, "max-concurrent-processes", resourceStep.getMaxConcurrentProcesses().getValue());
            resourceStep.getByResourceTag().ifPresent(tag -> put(stepJson, "select-resources-by-tag", tag.getValue()));
        }
        if (step instanceof AppMultiComponentStep) {
            AppMultiComponentStep multiStep = (AppMultiComponentStep) step;
            put(stepJson, "max-concurrent-components", multiStep.getMaxConcurrentComponents().getValue());
            multiStep.getByComponentTag().ifPresent(tag -> put(stepJson, "select-components-by-tag", tag.getValue()));
        }
        if (step instanceof RunOnFirstOnlineResourceOnlyStep) {
            put(stepJson, "run-on-first-online-resource-only", ((RunOnFirstOnlineResourceOnlyStep) step).isRunOnFirstOnlineResourceOnly());
        }
        if (step instanceof InventoryStep) {
            // Install steps select versions without the status; removal steps select those with it.
            String key = step instanceof AppRemovalProcessStep
                    ? "select-versions-with-inventory-status"
                    : "select-versions-without-inventory-status";
            put(stepJson, key, ((InventoryStep) step).getTargetInventoryStatus().getValue());
        }
        if (step instanceof AppRemovalProcessStep) {
            RemovalType removalType = ((AppRemovalProcessStep<?>) step).getRemovalType();
            // A rollback removal type writes its keyword under "rollback-type", and any other
            // removal type writes it under "select-versions".
            String key = removalType instanceof RollbackRemovalType ? "rollback-type" : "select-versions";
            put(stepJson, key, removalType.getPacKeyword());
        }
        if (step instanceof ApplicationRunComponentProcessStep) {
            ((ApplicationRunComponentProcessStep) step).getByChangedComponent().ifPresent(selection -> {
                JSONObject selectionJson = new JSONObject();
                put(selectionJson, "components", createArray(selection.getComponents()));
                put(selectionJson, "select-resources", selection.getMode().getPacKeyword());
                put(stepJson, "select-resources-by-changed-component-list", selectionJson);
            });
        }
        if (step instanceof RunOperationalProcessForMultipleComponentsStep) {
            ((RunOperationalProcessForMultipleComponentsStep) step).getByChangedComponent().ifPresent(selection -> {
                JSONObject selectionJson = new JSONObject();
                put(selectionJson, "select-resources", selection.getMode().getPacKeyword());
                // The tag key inside the selection is left out when no component tag is set, while
                // "select-resources" is always written.
                selection.getByComponentTag().ifPresent(tag -> put(selectionJson, "select-components-by-tag", tag.getValue()));
                put(stepJson, "select-resources-by-changed-component-tag", selectionJson);
            });
        }
    }

    /**
     * The nested graph is added as "child-process" once it has been walked.
     */
    protected void processForEachStep(AbstractForEachStep step) {
        // Tags are written in the order they were added; an empty tag list gives an empty array.
        put(stepJson, "tag", createArray(step.getTags()));
        // Other for-each kinds write no concurrency key.
        if (step instanceof ForEachAgentStep) {
            put(stepJson, "max-concurrent-agents", ((ForEachAgentStep) step).getMaxConcurrentAgents().getValue());
        } else if (step instanceof ForEachResourceTagStep) {
            put(stepJson, "max-concurrent-tags", ((ForEachResourceTagStep) step).getMaxConcurrentTags().getValue());
        }
    }

    /**
     * An absent notification template is written as "", since StepGraphBuilder requires the key.
     */
    protected void processManualTaskStep(AbstractManualTaskStep step) {
        put(stepJson, "notification-template", step.getNotificationTemplate().map(Stringish::getValue).orElse(""));
        TaskApprovalRestriction restriction = step.getApprovalRestriction();
        // Generic manual tasks nest the restriction under "restrict-approval-to". Any restriction
        // other than deploying-user or identity-based, such as the default any-user one, gives an
        // empty object there.
        if (step instanceof GenericManualTaskStep) {
            JSONObject restrictionJson = new JSONObject();
            if (restriction instanceof DeployingUserTaskApprovalRestriction) {
                put(restrictionJson, "deploying-user", true);
            } else if (restriction instanceof IdentityBasedTaskApprovalRestriction) {
                IdentityBasedTaskApprovalRestriction identities = (IdentityBasedTaskApprovalRestriction) restriction;
                JSONObject identitiesJson = new JSONObject();
                // Users and groups are always both written, as arrays that may be empty.
                put(identitiesJson, "users", createArray(identities.getUsers()));
                put(identitiesJson, "groups", createArray(identities.getGroups()));
                put(restrictionJson, "identities", identitiesJson);
            }
            put(stepJson, "restrict-approval-to", restrictionJson);
        } else {
            // Other manual-task kinds use flat keys: deployingUserOnly is true only for the
            // deploying-user restriction, and roleRestrictionData appears only for a role-based
            // one.
            put(stepJson, "deployingUserOnly", restriction instanceof DeployingUserTaskApprovalRestriction);
            if (restriction instanceof RoleBasedTaskApprovalRestriction) {
                RoleBasedTaskApprovalRestriction roles = (RoleBasedTaskApprovalRestriction) restriction;
                JSONObject rolesJson = new JSONObject();
                put(rolesJson, "contextType", roles.getJsonKeyword().toLowerCase());
                // Only each restriction's role is kept, in list order.
                put(rolesJson, "roleRestrictions", createArray(roles.getRestrictions().stream()
                        .map(RoleRestriction::getRole).collect(Collectors.toList())));
                put(stepJson, "roleRestrictionData", rolesJson);
            }
        }
        // Always written, as an empty array when the step defines no properties.
        JSONArray propertyDefinitionsJson = new JSONArray();
        for (PropertyDefinition propdef : step.getPropertyDefinitions()) {
            propertyDefinitionsJson.put(createPropertyDefinitionJson(propdef));
        }
        put(stepJson, "property-definition", propertyDefinitionsJson);
    }

    protected JSONObject createPropertyDefinitionJson(PropertyDefinition propdef) {
        JSONObject propdefJson = new JSONObject();
        put(propdefJson, "property-name", propdef.getName().getValue());
        put(propdefJson, "property-type", propdef.getType().getPacKeyword());
        // Type-specific settings are added only when the definition has options, through the
        // shared property-definition convertor.
        propdef.getOptions().ifPresent(options ->
                propertyDefinitionConvertor.addAppropriatePropertyTypeDefinitionToUserJson(propdef, options, propdefJson));
        return propdefJson;
    }

    /**
     * Only the events the step has are written: "success", "failure" and "always".
     */
    protected JSONObject createActionGroupJson(ActionGroup actionGroup) {
        // An action group with no event lists gives an empty object.
        JSONObject eventsJson = new JSONObject();
        actionGroup.getActionsOnSuccess().ifPresent(event -> put(eventsJson, "success", createActionsJson(event.getActions())));
        actionGroup.getActionsOnFailure().ifPresent(event -> put(eventsJson, "failure", createActionsJson(event.getActions())));
        actionGroup.getActionsOnComplete().ifPresent(event -> put(eventsJson, "always", createActionsJson(event.getActions())));
        return eventsJson;
    }

    /**
     * Names of the started steps under "start", and ["finish"] under "finish" when one of the
     * actions goes to the finish step. Empty lists are left out.
     */
    protected JSONObject createActionsJson(List<StepAction> actions) {
        JSONObject actionsJson = new JSONObject();
        // For example, actions [to A, to finish, to B] give {"start": ["A", "B"], "finish":
        // ["finish"]}. Several finish actions still give one "finish" entry, and an empty list
        // gives {}.
        List<StepName> started = actions.stream()
                .filter(action -> !(action instanceof StepActionFinish))
                .map(StepAction::getTarget)
                .collect(Collectors.toList());
        if (!started.isEmpty()) {
            put(actionsJson, "start", createArray(started));
        }
        if (actions.stream().anyMatch(action -> action instanceof StepActionFinish)) {
            put(actionsJson, "finish", new JSONArray().put(FINISH));
        }
        return actionsJson;
    }

    /**
     * Unlike createActionsJson, this keeps every action in order in one list, with "finish" in
     * place of a finish action, and keeps duplicates.
     */
    private static JSONArray getTargetNames(List<StepAction> actions) {
        JSONArray names = new JSONArray();
        actions.forEach(action -> names.put(action instanceof StepActionFinish ? FINISH : action.getTarget().getValue()));
        return names;
    }

    private JSONObject createPropertiesJson(List<Property> properties) {
        JSONObject propertiesJson = new JSONObject();
        // Entries are written in list order, each keyed by property name with the expression text
        // as its value.
        for (Property property : properties) {
            put(propertiesJson, property.getName().getValue(), property.getExpression().getValue());
        }
        return propertiesJson;
    }

    private static JSONArray createArray(List<? extends Stringish> values) {
        // Writes each value's text in list order; an empty list gives an empty array.
        JSONArray array = new JSONArray();
        values.forEach(value -> array.put(value.getValue()));
        return array;
    }

    private void put(JSONObject json, String key, Object value) {
        // Every write in this class goes through this one call, so any value handling in
        // addKeyValueToJson applies to all keys alike.
        propertyDefinitionConvertor.addKeyValueToJson(key, value, json);
    }
}
