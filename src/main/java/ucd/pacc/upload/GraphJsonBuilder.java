/*
 * Converts a parsed step graph into one JSON process-graph object, which is built when the root
 * graph is first reached and then read through getJson. Three inner passes walk the same graph in
 * a fixed order and write into the shared graphBuilder. ChildrenBuilder emits one node per step,
 * wraps iterator-style steps in nested container nodes and gives them UUID-suffixed anchors.
 * EdgeBuilder emits from/to edges by resolving action targets to those anchors, and OffsetBuilder
 * emits a diagonal layout entry per step. Resource and component tag data that some steps need is
 * fetched from the server on first use and cached on the builder instance.
 */
package ucd.pacc.upload;

import static java.util.Objects.requireNonNull;
import static ucd.pacc.util.ErrorHandler.printErrorAndExit;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

import ucd.pacc.main.ServerDataGetter;
import ucd.pacc.model.AbstractManualTaskStep;
import ucd.pacc.model.AcquireLockStep;
import ucd.pacc.model.ActionGroup;
import ucd.pacc.model.ActionGroupStep;
import ucd.pacc.model.ActionsOnEvent;
import ucd.pacc.model.AddInventoryStatusStep;
import ucd.pacc.model.AddProcessWarningStep;
import ucd.pacc.model.AppComponentStep;
import ucd.pacc.model.AppMultiComponentInventoryStep;
import ucd.pacc.model.AppRemovalProcessStep;
import ucd.pacc.model.ApplicationRunComponentProcessStep;
import ucd.pacc.model.ChangedComponentResourceListSelection;
import ucd.pacc.model.ChangedComponentResourceTagSelection;
import ucd.pacc.model.ComponentRunComponentProcessStep;
import ucd.pacc.model.DeployingUserTaskApprovalRestriction;
import ucd.pacc.model.FinishStep;
import ucd.pacc.model.ForEachAgentStep;
import ucd.pacc.model.ForEachResourceTagStep;
import ucd.pacc.model.GenericManualTaskStep;
import ucd.pacc.model.IdentityBasedTaskApprovalRestriction;
import ucd.pacc.model.InventoryStep;
import ucd.pacc.model.JoinStep;
import ucd.pacc.model.JsonSpecialActivityStep;
import ucd.pacc.model.LockSnapshotStep;
import ucd.pacc.model.PluginStep;
import ucd.pacc.model.Property;
import ucd.pacc.model.PropertyContainer;
import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.model.ReleaseLockStep;
import ucd.pacc.model.RemoveInventoryStatusStep;
import ucd.pacc.model.ResourceTagName;
import ucd.pacc.model.RoleBasedTaskApprovalRestriction;
import ucd.pacc.model.RoleRestriction;
import ucd.pacc.model.RunGenericProcessForEachAffectedResourceStep;
import ucd.pacc.model.RunGenericProcessStep;
import ucd.pacc.model.RunOnFirstOnlineResourceOnlyStep;
import ucd.pacc.model.RunOperationalProcessForMultipleComponentsStep;
import ucd.pacc.model.SetFinalProcessStatusStep;
import ucd.pacc.model.StartStep;
import ucd.pacc.model.Step;
import ucd.pacc.model.StepAction;
import ucd.pacc.model.StepGraph;
import ucd.pacc.model.StepGraphContainer;
import ucd.pacc.model.StepName;
import ucd.pacc.model.Stringish;
import ucd.pacc.model.SwitchStep;
import ucd.pacc.model.TaskApprovalRestriction;
import ucd.pacc.parser.ParseException;
import ucd.pacc.util.StepGraphProcessor;

/**
 * Holds the state of one conversion: the root graph used for target lookup and the finish step,
 * the shared object builder the passes write into, the finished JSON and the tag caches. A second
 * root graph passed to the same instance is ignored, because the visited flag is never cleared.
 */
public class GraphJsonBuilder extends StepGraphProcessor<GraphJsonBuilder> {
    /**
     * Source for resolveTarget's name lookup and for the finish step's name; in a nested instance
     * this is the nested graph.
     */
    private StepGraph rootGraph;
    /**
     * Each of the three inner passes adds one top-level key to this builder (children, edges,
     * offsets), and it is built into json only after all three have finished.
     */
    private JsonObjectBuilder graphBuilder;
    /**
     * Stays null until the root graph has been fully converted.
     */
    private JsonObject json;
    /**
     * Only the first processStepGraphStart call on this instance produces output; later calls do
     * nothing.
     */
    private boolean visitedRootStepList;
    /**
     * When present, the text is copied into the graph's top-level "comment" key; when empty, the
     * key is omitted.
     */
    private Optional<String> comment;
    /**
     * Cache of the server's component tag array, with resourceTags below as its resource
     * counterpart; null means not yet fetched. Each GraphJsonBuilder, including every nested
     * instance, starts with empty caches and fetches its own copy.
     */
    private JsonArray componentTags = null;
    private JsonArray resourceTags = null;

    /**
     * Starts with no comment, so the builder also works when setComment is never called.
     */
    public GraphJsonBuilder() {
        comment = Optional.empty();
    }

    /**
     * Returns the finished object after the base class's checkExecuted call; builders reading each
     * other's output use getJsonInternal, which skips that call.
     */
    public JsonObject getJson() {
        checkExecuted();
        return getJsonInternal();
    }

    /**
     * Rejects a null Optional; pass Optional.empty() to leave out the comment. The value only has
     * an effect if set before the root graph is processed, because it is read there.
     */
    public void setComment(Optional<String> comment) {
        this.comment = requireNonNull(comment);
    }

    protected JsonObject getJsonInternal() {
        return json;
    }

    /**
     * Containers holding nested step graphs are converted by a fresh builder with its own root
     * graph, visited flag and tag caches.
     */
    @Override
    protected GraphJsonBuilder createNestedInstance() {
        return new GraphJsonBuilder();
    }

    /**
     * Per-step work happens in the inner passes launched from processStepGraphStart, so the outer
     * walk does nothing per step.
     */
    @Override
    protected void processStep(Step step) {}

    /**
     * Builds the whole document when the root graph is reached. The passes must run in this order:
     * ChildrenBuilder replaces the anchors of iterator-style steps, and EdgeBuilder and
     * OffsetBuilder both read anchors through getAnchor and resolveTarget. Running those two first
     * would make them read anchors before ChildrenBuilder has replaced them.
     */
    @Override
    protected void processStepGraphStart(StepGraph graph) throws ParseException {
        requireNonNull(graph);
        if (!visitedRootStepList) {
            visitedRootStepList = true;
            // Recorded before any pass runs, because resolveTarget and processFinishStep read it
            // during the passes.
            rootGraph = graph;
            json = null;
            graphBuilder = Json.createObjectBuilder();
            graphBuilder.add("type", "graph");
            graphBuilder.add("layoutMode", "auto");
            graphBuilder.add("creator", getCreator());
            comment.ifPresent(commentText -> graphBuilder.add("comment", commentText));
            {
                // Each pass is a fresh processor with its own array builder; graphBuilder is the
                // only state the blocks share.
                ChildrenBuilder b = new ChildrenBuilder();
                b.process(graph);
                b.attachChildren();
            }
            {
                EdgeBuilder b = new EdgeBuilder();
                b.process(graph);
                b.attachEdges();
            }
            {
                OffsetBuilder b = new OffsetBuilder();
                b.process(graph);
                b.attachOffsets();
            }
            json = graphBuilder.build();
        }
    }

    /**
     * Takes the Implementation-Version from the package's manifest data; when that attribute is
     * absent the version is null and the result is "pacc-null".
     */
    private String getCreator() {
        return "pacc-" + getClass().getPackage().getImplementationVersion();
    }

    /**
     * Maps an action's target step name to the anchor that edges must use, looked up in the root
     * graph's name-to-step map. An unknown name throws RuntimeException with the quoted name. For
     * iterator-style steps the result is the anchor ChildrenBuilder set, e.g. "P-deploy-1-<uuid>"
     * rather than "deploy".
     */
    private String resolveTarget(StepName name) {
        Map<StepName, Step> stepByNameMap = rootGraph.getStepByNameMap().get();
        Step step = stepByNameMap.get(name);
        if (step == null) {
            throw new RuntimeException("no such step: name=" + name.quote());
        }
        return step.getAnchor().getValue();
    }

    /**
     * First pass, which appends one JSON node per non-start step to childrenBuilder. stepBuilder
     * is created in processStepStart, filled by the type-specific method and appended in
     * processStepEnd, so every process* method here assumes it runs between those two hooks.
     */
    private class ChildrenBuilder extends StepGraphProcessor<GraphJsonBuilder> {
        private JsonArrayBuilder childrenBuilder = Json.createArrayBuilder();
        /**
         * Node under construction for the current step; null outside a step.
         */
        private JsonObjectBuilder stepBuilder;

        ChildrenBuilder() {
        }

        /**
         * Delegates to the outer builder so that nested graphs inside containers are converted by
         * a full GraphJsonBuilder and not by another ChildrenBuilder.
         */
        @Override
        protected GraphJsonBuilder createNestedInstance() {
            return GraphJsonBuilder.this.createNestedInstance();
        }

        /**
         * A new object per step, so no two nodes share a builder.
         */
        @Override
        protected void processStepStart(Step step) {
            stepBuilder = Json.createObjectBuilder();
        }

        // Work on a specific step type
        @Override
        protected void processStep(Step step) {
            // The instanceof chain takes the first matching branch, so the order decides which
            // JSON a step gets when it matches several types; this matters, for example, for a
            // step that is both a GenericManualTaskStep and an AbstractManualTaskStep. A step type
            // not listed aborts the conversion with a RuntimeException.
            if (step instanceof ForEachResourceTagStep) {
                processForEachResourceTagStep((ForEachResourceTagStep) step);
            } else if (step instanceof ForEachAgentStep) {
                processForEachAgentStep((ForEachAgentStep) step);
            } else if (step instanceof PluginStep) {
                processPluginStep((PluginStep) step);
            } else if (step instanceof AcquireLockStep) {
                processAcquireLockStep((AcquireLockStep) step);
            } else if (step instanceof ReleaseLockStep) {
                processReleaseLockStep((ReleaseLockStep) step);
            } else if (step instanceof LockSnapshotStep) {
                processLockSnapshotStep((LockSnapshotStep) step);
            } else if (step instanceof SetFinalProcessStatusStep) {
                processSetFinalStatusStep((SetFinalProcessStatusStep)step);
            } else if (step instanceof AddInventoryStatusStep) {
                processAddInventoryStatusStep((AddInventoryStatusStep) step);
            } else if (step instanceof RemoveInventoryStatusStep) {
                processRemoveInventoryStatusStep((RemoveInventoryStatusStep) step);
            } else if (step instanceof AddProcessWarningStep) {
                processAddProcessWarningStep((AddProcessWarningStep) step);
            } else if(step instanceof GenericManualTaskStep) {
                processGenericManualTaskStep((GenericManualTaskStep)step);
            } else if (step instanceof AbstractManualTaskStep) {
                processAbstractManualTaskStep((AbstractManualTaskStep)step);
            } else if (step instanceof RunGenericProcessStep) {
                processRunGenericProcessStep((RunGenericProcessStep)step);
            } else if (step instanceof ApplicationRunComponentProcessStep) {
                processApplicationRunComponentProcessStep((ApplicationRunComponentProcessStep)step);
            } else if (step instanceof RunOperationalProcessForMultipleComponentsStep) {
                processRunOperationalProcessForMultipleComponentsStep(
                        (RunOperationalProcessForMultipleComponentsStep) step);
            } else if (step instanceof RunGenericProcessForEachAffectedResourceStep) {
                processRunGenericProcessForEachAffectedResourceStep(
                        (RunGenericProcessForEachAffectedResourceStep)step);
            } else if (step instanceof SwitchStep) {
                processSwitchStep((SwitchStep)step);
            } else if (step instanceof JoinStep) {
                processJoinStep((JoinStep)step);
            } else if (step instanceof FinishStep) {
                processFinishStep((FinishStep) step);
            } else if (step instanceof StartStep) {
                processStartStep((StartStep) step);
            } else if (step instanceof AppComponentStep) {
                processAppComponentStep((AppComponentStep)step);
            } else if (step instanceof AppMultiComponentInventoryStep) {
                processAppMultiComponentInventoryStep((AppMultiComponentInventoryStep) step);
            }
            else if(step instanceof ComponentRunComponentProcessStep) {
                processComponentRunComponentProcessStep((ComponentRunComponentProcessStep)step);
            } else {
                throw new RuntimeException("unimplemented step: " + step.getClass().getName());
            }
        }

        @Override
        protected void processStepEnd(Step step) {
            // The start step adds no node, only edges through EdgeBuilder; its stepBuilder is
            // dropped.
            if (!(step instanceof StartStep)) {
                childrenBuilder.add(stepBuilder.build());
            }
            // Cleared after each step; a process* call outside a step then hits a
            // NullPointerException instead of writing into the previous step's node.
            stepBuilder = null;
        }

        /**
         * Embeds the nested graph's finished JSON as a one-element children array on the container
         * step's node. It reads getJsonInternal, so no checkExecuted call is made on the nested
         * instance.
         */
        @Override
        protected void processStepGraphContainerEnd(GraphJsonBuilder nestedInstance, StepGraphContainer container) {
            JsonArrayBuilder nestedChildrenBuilder = Json.createArrayBuilder();
            nestedChildrenBuilder.add(nestedInstance.getJsonInternal());
            stepBuilder.add("children", nestedChildrenBuilder.build());
        }

        /**
         * Tags become objects with an id key here, while the agent iterator below writes bare id
         * strings under tagIds.
         */
        protected void processForEachResourceTagStep(ForEachResourceTagStep step) {
            stepBuilder.add("type", "eachTagIterator");
            stepBuilder.add("name", step.getName().getValue());
            JsonArrayBuilder tagsBuilder = Json.createArrayBuilder();
            for (ResourceTagName tag : step.getTags()) {
                JsonObjectBuilder tagBuilder = Json.createObjectBuilder();
                tagBuilder.add("id", tag.getValue());
                tagsBuilder.add(tagBuilder.build());
            }
            stepBuilder.add("tags", tagsBuilder.build());
            // The concurrency limit is written as a string, e.g. 5 becomes "5", as are all
            // maxIteration and maxCompIteration values in this class.
            stepBuilder.add("maxIteration", String.valueOf(step.getMaxConcurrentTags().getValue()));
        }

        protected void processForEachAgentStep(ForEachAgentStep step) {
            stepBuilder.add("type", "eachAgentIterator");
            stepBuilder.add("name", step.getName().getValue());
            JsonArrayBuilder tagIdsBuilder = Json.createArrayBuilder();
            for (ResourceTagName tag : step.getTags()) {
                tagIdsBuilder.add(tag.getValue());
            }
            stepBuilder.add("tagIds", tagIdsBuilder.build());
            stepBuilder.add("maxIteration", String.valueOf(step.getMaxConcurrentAgents().getValue()));
        }

        /**
         * Emits a componentEnvironmentIterator whose single child is the component process; for a
         * JsonSpecialActivityStep, a special-activity node sits between them. The step's anchor is
         * replaced with the iterator's unique name, so edges and offsets point at the outer node.
         * For example, prefix P and name web give "P-web-1-<random UUID>", while the inner
         * componentProcess keeps the plain name "web".
         */
        protected void processAppComponentStep(AppComponentStep step) {
            String stepName = step.getName().getValue();
            String anchorPrefix = step.getJsonNamePrefix() + "-" + stepName;
            String anchor = anchorPrefix + "-1-" + UUID.randomUUID();
            step.setAnchor(new StepName(anchor));

            // Alias only: these writes go straight into the current step's node.
            JsonObjectBuilder ceiBuilder = stepBuilder;
            ceiBuilder.add("type", "componentEnvironmentIterator");
            ceiBuilder.add("name", anchor);

            ceiBuilder.add("failFast", step.isFailFast());
            ceiBuilder.add("maxIteration", String.valueOf(step.getMaxConcurrentProcesses().getValue()));
            step.getPreconditionScript().ifPresent(script -> ceiBuilder.add("preconditionScript", script.getValue()));
            step.getByResourceTag().ifPresent(tag -> ceiBuilder.add("tagId", tag.getValue()));

            // Looks the tag id up in the cached resource-tag list, fetching the list on first use,
            // and adds the tag's display name and a trimmed tag object. An id that the server list
            // does not contain is passed to printErrorAndExit with the step name.
            step.getByResourceTag().ifPresent(tagId -> {
                Optional<JsonObject> resSubTag = getResourceTagSubJson(tagId.getValue());
                if (resSubTag.isPresent()) {
                    // getTagJson always writes a name key (empty string by default), so this read
                    // always finds it.
                    ceiBuilder.add("tagName", resSubTag.get().getString("name"));
                    ceiBuilder.add("tag", resSubTag.get());
                }
                else {
                    printErrorAndExit("Unable to find the specified resource tag in the step " + stepName);
                }
            });

            // Only steps of this subtype carry runOnlyOnFirst on the iterator.
            if (step instanceof RunOnFirstOnlineResourceOnlyStep) {
                RunOnFirstOnlineResourceOnlyStep firstOnlineStep = (RunOnFirstOnlineResourceOnlyStep) step;
                ceiBuilder.add("runOnlyOnFirst", firstOnlineStep.isRunOnFirstOnlineResourceOnly());
            }

            // Component process
            JsonObjectBuilder cpBuilder = Json.createObjectBuilder();
            cpBuilder.add("type", "componentProcess");
            cpBuilder.add("name", stepName);
            cpBuilder.add("componentProcessName", step.getProcess().getValue());
            // The step's properties belong to the inner component process and not to the iterator.
            cpBuilder.add("properties", createProperties(step));

            // componentName and isIgnoreChildWarnings are written on both levels; the
            // special-activity level gets componentName only when isComponentRequired returns
            // true.
            String componentName = step.getComponent().getValue();
            ceiBuilder.add("componentName", componentName);
            cpBuilder.add("componentName", componentName);

            boolean isIgnoreChildWarnings = step.isIgnoreChildWarnings();
            ceiBuilder.add("isIgnoreChildWarnings", isIgnoreChildWarnings);
            cpBuilder.add("isIgnoreChildWarnings", isIgnoreChildWarnings);

            // Special activities wrap the component process in an extra level
            if (step instanceof JsonSpecialActivityStep) {
                JsonSpecialActivityStep specialStep = (JsonSpecialActivityStep) step;
                JsonObjectBuilder saBuilder = Json.createObjectBuilder();
                saBuilder.add("type", specialStep.getJsonSpecialActivityKeyword());
                // The second-level name has "-2-", the step name again and a fresh UUID, e.g.
                // "P-web-2-web-<uuid>", so it never equals the iterator's "-1-" anchor.
                saBuilder.add("name", anchorPrefix + "-2-" + stepName + "-" + UUID.randomUUID());

                saBuilder.add("isIgnoreChildWarnings", isIgnoreChildWarnings);
                if (specialStep.isComponentRequired()) {
                    saBuilder.add("componentName", componentName);
                }
                // Inventory steps add the target status and removal steps add the selection type;
                // a step of both kinds gets both keys.
                if (specialStep instanceof InventoryStep) {
                    InventoryStep inventoryStep = (InventoryStep) specialStep;
                    saBuilder.add("status", inventoryStep.getTargetInventoryStatus().getValue());
                }
                if (specialStep instanceof AppRemovalProcessStep) {
                    AppRemovalProcessStep<?> removalStep = (AppRemovalProcessStep<?>) specialStep;
                    saBuilder.add("selectionType", removalStep.getRemovalType().getJsonKeyword());
                }

                // Built bottom-up: the component process becomes the special activity's only
                // child, and the special activity becomes the iterator's only child.
                saBuilder.add("children", Json.createArrayBuilder().add(cpBuilder.build()).build());
                ceiBuilder.add("children", Json.createArrayBuilder().add(saBuilder.build()).build());
            }
            else {
                ceiBuilder.add("children", Json.createArrayBuilder().add(cpBuilder.build()).build());
            }
        }

        /**
         * Emits four nested levels: a multiComponentEnvironmentIterator named by the "-1-" anchor,
         * a componentEnvironmentIterator ("-2-"), the status-update special activity ("-3-") and
         * the component process. Only the outer name becomes the step's anchor.
         */
        protected void processAppMultiComponentInventoryStep(AppMultiComponentInventoryStep step) {
            String stepName = step.getName().getValue();
            String anchorPrefix = step.getJsonNamePrefix() + "-" + stepName;
            String anchor = anchorPrefix + "-1-" + UUID.randomUUID();
            step.setAnchor(new StepName(anchor));

            // Build multi-component iterator
            JsonObjectBuilder mceiBuilder = stepBuilder;
            mceiBuilder.add("type", "multiComponentEnvironmentIterator");
            mceiBuilder.add("name", anchor);

            mceiBuilder.add("failFast", step.isFailFast());
            mceiBuilder.add("maxIteration", String.valueOf(step.getMaxConcurrentProcesses().getValue()));
            // There are two limits: maxIteration for processes and maxCompIteration for
            // components, both written as strings.
            mceiBuilder.add("maxCompIteration", String.valueOf(step.getMaxConcurrentComponents().getValue()));
            step.getPreconditionScript().ifPresent(script -> mceiBuilder.add("preconditionScript", script.getValue()));
            step.getByComponentTag().ifPresent(tag -> mceiBuilder.add("componentTagId", tag.getValue()));

            // The component tag id must appear in the server's component tag list; the trimmed tag
            // object is attached as componentTag, and a miss goes to printErrorAndExit.
            if (step.getByComponentTag().isPresent()) {
                Optional<JsonObject> compSubTag = getComponentTagSubJson(step.getByComponentTag().get().getValue());
                if (compSubTag.isPresent()) {
                    mceiBuilder.add("componentTag", compSubTag.get());
                }
                else {
                    printErrorAndExit("Unable to find the specified component tag in the step " + stepName);
                }
            }

            // Build component iterator
            JsonObjectBuilder ceiBuilder = Json.createObjectBuilder();
            ceiBuilder.add("type", "componentEnvironmentIterator");
            ceiBuilder.add("name", anchorPrefix + "-2-" + UUID.randomUUID());

            step.getByResourceTag().ifPresent(tagId -> {
                // tagId is written only when the value parses as a UUID. The server lookup below
                // still uses the value as an id, so a non-UUID value reaches printErrorAndExit
                // unless the server has a tag with exactly that id.
                if (isValidUUID(tagId.getValue())) {
                    ceiBuilder.add("tagId", tagId.getValue());
                }

                Optional<JsonObject> resSubTag = getResourceTagSubJson(tagId.getValue());
                if (resSubTag.isPresent()) {
                    ceiBuilder.add("tagName", resSubTag.get().getString("name"));
                    ceiBuilder.add("tag", resSubTag.get());
                }
                else {
                    printErrorAndExit("Unable to find the specified resource tag in the step " + stepName);
                }
            });

            // Build component process
            JsonObjectBuilder cpBuilder = Json.createObjectBuilder();
            cpBuilder.add("type", "componentProcess");
            cpBuilder.add("name", stepName);
            // This process node gets an empty properties object; the step's properties are not
            // copied here.
            cpBuilder.add("properties", Json.createObjectBuilder().build());

            // The process name goes on the outer iterator and on the process node; the middle
            // iterator does not get it.
            String componentProcessName = step.getProcess().getValue();
            cpBuilder.add("componentProcessName", componentProcessName);
            mceiBuilder.add("componentProcessName", componentProcessName);

            // Build status update step
            JsonObjectBuilder viBuilder = Json.createObjectBuilder();
            // The node type comes from the step's own special-activity keyword and the status from
            // its target inventory status.
            viBuilder.add("type", step.getJsonSpecialActivityKeyword());
            viBuilder.add("name", anchorPrefix + "-3-" + UUID.randomUUID());
            viBuilder.add("status", step.getTargetInventoryStatus().getValue());

            if (step instanceof AppRemovalProcessStep) {
                AppRemovalProcessStep<?> removalStep = (AppRemovalProcessStep<?>) step;
                viBuilder.add("selectionType", removalStep.getRemovalType().getJsonKeyword());
            }

            // The ignore-warnings flag is copied onto all four levels.
            boolean isIgnoreChildWarnings = step.isIgnoreChildWarnings();
            mceiBuilder.add("isIgnoreChildWarnings", isIgnoreChildWarnings);
            ceiBuilder.add("isIgnoreChildWarnings", isIgnoreChildWarnings);
            viBuilder.add("isIgnoreChildWarnings", isIgnoreChildWarnings);
            cpBuilder.add("isIgnoreChildWarnings", isIgnoreChildWarnings);

            // Assembled innermost first, because each parent takes its child's built object.
            viBuilder.add("children", Json.createArrayBuilder().add(cpBuilder.build()).build());
            ceiBuilder.add("children", Json.createArrayBuilder().add(viBuilder.build()).build());
            mceiBuilder.add("children", Json.createArrayBuilder().add(ceiBuilder.build()).build());
        }

        /**
         * Impersonation is always written as disabled, with empty group and password, whatever the
         * step holds.
         */
        protected void processPluginStep(PluginStep step) {
            stepBuilder.add("type", "plugin");
            stepBuilder.add("name", step.getName().getValue());
            stepBuilder.add("commandName", step.getCommand().getValue());
            stepBuilder.add("pluginName", step.getPlugin().getValue());
            stepBuilder.add("useImpersonation", false);
            stepBuilder.add("impersonationGroup", "");
            stepBuilder.add("impersonationPassword", "");
            stepBuilder.add("impersonationUseSudo", false);
            step.getWorkingDirectory().ifPresent(w -> stepBuilder.add("workingDir", w.getValue()));
            step.getPreconditionScript().ifPresent(p -> stepBuilder.add("preconditionScript", p.getValue()));
            // postProcessingScript appears only when the step has post-processing properties; it
            // is then a name-to-expression object, like properties.
            if (!step.getPostProcessingProperty().isEmpty()) {
                stepBuilder.add("postProcessingScript", createPostProcessingProperties(step));
            }
            // A fixed value written for every plugin step; nothing in the step changes it.
            stepBuilder.add("authTokenRestriction", "20000001-0001-0001-0001-000000000000");
            stepBuilder.add("properties", createProperties(step));
        }

        /**
         * Lock steps only name the lock; acquire and release differ just in type.
         */
        protected void processAcquireLockStep(AcquireLockStep step) {
            stepBuilder.add("type", "acquireLock");
            stepBuilder.add("name", step.getName().getValue());
            stepBuilder.add("lockName", step.getLock().getValue());
        }

        protected void processReleaseLockStep(ReleaseLockStep step) {
            stepBuilder.add("type", "releaseLock");
            stepBuilder.add("name", step.getName().getValue());
            stepBuilder.add("lockName", step.getLock().getValue());
        }

        /**
         * Snapshot and application names are written as given, with no server lookup.
         */
        protected void processLockSnapshotStep(LockSnapshotStep step) {
            stepBuilder.add("type", "lockSnapshot");
            stepBuilder.add("name", step.getName().getValue());
            stepBuilder.add("snapshot", step.getSnapshot().getValue());
            stepBuilder.add("application", step.getApplication().getValue());
        }

        /**
         * The status is written as the step's raw value; add and remove differ only in type.
         */
        protected void processAddInventoryStatusStep(AddInventoryStatusStep step) {
            stepBuilder.add("type", "addResourceInventory");
            stepBuilder.add("name", step.getName().getValue());
            stepBuilder.add("status", step.getStatus().getValue());
        }

        protected void processRemoveInventoryStatusStep(RemoveInventoryStatusStep step) {
            stepBuilder.add("type", "removeResourceInventory");
            stepBuilder.add("name", step.getName().getValue());
            stepBuilder.add("status", step.getStatus().getValue());
        }

        /**
         * The expression is stored as propertyName; the switch's cases become VALUE edges in
         * EdgeBuilder and are not part of this node.
         */
        protected void processSwitchStep(SwitchStep step) {
            stepBuilder.add("type", "switch");
            stepBuilder.add("name", step.getName().getValue());
            stepBuilder.add("propertyName", step.getExpression().getValue());
        }

        /**
         * Join nodes carry no settings; their outgoing actions are emitted by EdgeBuilder.
         */
        protected void processJoinStep(JoinStep step) {
            stepBuilder.add("type", "join");
            stepBuilder.add("name", step.getName().getValue());
        }

        protected void processSetFinalStatusStep(SetFinalProcessStatusStep step) {
            stepBuilder.add("type", "setStatus");
            stepBuilder.add("name", step.getName().getValue());
            // Unlike the inventory steps, this status is written through its JSON keyword and not
            // as a raw value.
            stepBuilder.add("status", step.getStatus().getJsonKeyword());
        }

        protected void processAddProcessWarningStep(AddProcessWarningStep step) {
            stepBuilder.add("type", "addWarning");
            stepBuilder.add("name", step.getName().getValue());
            stepBuilder.add("warningMessage", step.getWarning().getValue());
        }

        /**
         * Flat runProcess node; an absent resource path is written as an empty string instead of
         * being omitted.
         */
        protected void processRunGenericProcessStep(RunGenericProcessStep step) {
            stepBuilder.add("type", "runProcess");
            stepBuilder.add("name", step.getName().getValue());
            stepBuilder.add("processName", step.getProcess().getValue());
            stepBuilder.add("resourcePath", step.getResourcePath().map(Stringish::getValue).orElse(""));
            stepBuilder.add("isIgnoreChildWarnings", step.isIgnoreChildWarnings());
            stepBuilder.add("properties", createProperties(step));
        }

        /**
         * Wraps one component process in an iterator whose type depends on the selection. With
         * byChangedComponent set it is a changedResourceIterator with mode and component names;
         * otherwise it is a componentEnvironmentIterator. The anchor has no level marker, e.g.
         * "P-web-<uuid>".
         */
        protected void processApplicationRunComponentProcessStep(ApplicationRunComponentProcessStep step) {
            JsonObjectBuilder cpContainerBuilder = stepBuilder;
            JsonObjectBuilder cpBuilder = Json.createObjectBuilder();

            String stepName = step.getName().getValue();
            String anchor = step.getJsonNamePrefix() + '-' + stepName + '-' + UUID.randomUUID();
            step.setAnchor(new StepName(anchor));

            if (step.getByChangedComponent().isPresent()) {
                ChangedComponentResourceListSelection byChangedComponent = step.getByChangedComponent().get();

                cpContainerBuilder.add("type", "changedResourceIterator");
                cpContainerBuilder.add("resourceSelectionMode", byChangedComponent.getMode().getJsonKeyword());
                JsonArrayBuilder componentNamesBuilder = Json.createArrayBuilder();
                byChangedComponent.getComponents().stream().map(Stringish::getValue).forEach(componentNamesBuilder::add);
                cpContainerBuilder.add("componentNames", componentNamesBuilder.build());
            }
            else {
                cpContainerBuilder.add("type", "componentEnvironmentIterator");
            }
            cpContainerBuilder.add("name", anchor);
            // runOnlyOnFirst is always written here, true or false.
            cpContainerBuilder.add("runOnlyOnFirst", step.isRunOnFirstOnlineResourceOnly());
            cpContainerBuilder.add("failFast", step.isFailFast());
            cpContainerBuilder.add("maxIteration", String.valueOf(step.getMaxConcurrentProcesses().getValue()));
            step.getPreconditionScript().ifPresent(
                    script -> cpContainerBuilder.add("preconditionScript", script.getValue()));
            step.getByResourceTag().ifPresent(tagId -> {
                // As in the multi-component iterator, tagId is added only for UUID-shaped values,
                // while the tag lookup runs in every case.
                if (isValidUUID(tagId.getValue())) {
                    cpContainerBuilder.add("tagId", tagId.getValue());
                }

                Optional<JsonObject> resSubTag = getResourceTagSubJson(tagId.getValue());
                if (resSubTag.isPresent()) {
                    cpContainerBuilder.add("tagName", resSubTag.get().getString("name"));
                    cpContainerBuilder.add("tag", resSubTag.get());
                }
                else {
                    printErrorAndExit("Unable to find the specified resource tag in the step " + stepName);
                }
            });
            boolean isIgnoreChildWarnings = step.isIgnoreChildWarnings();
            cpContainerBuilder.add("isIgnoreChildWarnings", isIgnoreChildWarnings);
            cpBuilder.add("isIgnoreChildWarnings", isIgnoreChildWarnings);

            String component = step.getComponent().getValue();
            cpContainerBuilder.add("componentName", component);
            cpBuilder.add("componentName", component);

            // The process node is named by the plain step name, and allowFailure is always false.
            cpBuilder.add("type", "componentProcess");
            cpBuilder.add("name", step.getName().getValue());
            cpBuilder.add("componentProcessName", step.getProcess().getValue());
            cpBuilder.add("allowFailure", false);
            cpBuilder.add("properties", createProperties(step));

            cpContainerBuilder.add("children", Json.createArrayBuilder().add(cpBuilder.build()).build());
        }

        /**
         * Component-level steps map to a bare componentProcess with no iterator and keep their
         * existing anchor.
         */
        protected void processComponentRunComponentProcessStep(ComponentRunComponentProcessStep step) {
            stepBuilder.add("type", "componentProcess");
            stepBuilder.add("name", step.getName().getValue());
            stepBuilder.add("componentProcessName", step.getProcess().getValue());
            stepBuilder.add("properties", createProperties(step));
        }

        /**
         * Emits four levels: a multiComponentEnvironmentIterator (the "-1-" anchor), a resource
         * container ("-2-"), an operationalProcessFilter ("-3-") and the component process. The
         * container is a changedResourceIterator when byChangedComponent is set, and otherwise a
         * componentEnvironmentIterator with failFast false.
         */
        protected void processRunOperationalProcessForMultipleComponentsStep(
                RunOperationalProcessForMultipleComponentsStep step) {

            String stepName = step.getName().getValue();
            String anchorPrefix = step.getJsonNamePrefix() + "-" + stepName;
            String anchor = anchorPrefix + "-1-" + UUID.randomUUID();
            step.setAnchor(new StepName(anchor));

            JsonObjectBuilder mceiBuilder = stepBuilder;
            JsonObjectBuilder opfContainerBuilder = Json.createObjectBuilder();
            JsonObjectBuilder opfBuilder = Json.createObjectBuilder();
            JsonObjectBuilder cpBuilder = Json.createObjectBuilder();

            mceiBuilder.add("type", "multiComponentEnvironmentIterator");
            mceiBuilder.add("name", anchor);

            mceiBuilder.add("failFast", step.isFailFast());
            mceiBuilder.add("maxIteration", String.valueOf(step.getMaxConcurrentProcesses().getValue()));
            mceiBuilder.add("maxCompIteration", String.valueOf(step.getMaxConcurrentComponents().getValue()));
            step.getPreconditionScript().ifPresent(script -> mceiBuilder.add("preconditionScript", script.getValue()));
            step.getByComponentTag().ifPresent(tag -> mceiBuilder.add("componentTagId", tag.getValue()));

            // Same component-tag check as in the inventory variant: a tag id missing from the
            // server list goes to printErrorAndExit.
            if (step.getByComponentTag().isPresent()) {
                Optional<JsonObject> compSubTag = getComponentTagSubJson(step.getByComponentTag().get().getValue());
                if (compSubTag.isPresent()) {
                    mceiBuilder.add("componentTag", compSubTag.get());
                }
                else {
                    printErrorAndExit("Unable to find the specified component tag in the step " + stepName);
                }
            }

            opfContainerBuilder.add("name", anchorPrefix + "-2-" + UUID.randomUUID());
            if ( step.getByChangedComponent().isPresent() ) {
                ChangedComponentResourceTagSelection byChangedComponent = step.getByChangedComponent().get();
                opfContainerBuilder.add("type", "changedResourceIterator");
                opfContainerBuilder.add("resourceSelectionMode", byChangedComponent.getMode().getJsonKeyword());

                // With a monitored component tag, both the tag name and its id are written. The id
                // comes from a name lookup against the server's component tags and is an empty
                // string when no tag has that name; this case is not reported.
                byChangedComponent.getByComponentTag().ifPresent(tagName -> {
                    opfContainerBuilder.add("monitorTagName", tagName.getValue());
                    String tagId = getComponentTagIdByName(tagName.getValue());
                    opfContainerBuilder.add("monitorTag", tagId);
                });
            }
            else {
                opfContainerBuilder.add("type", "componentEnvironmentIterator");
                opfContainerBuilder.add("failFast", false);
            }

            // tagId is written here as given, without a UUID check; the lookup below still has to
            // find it on the server.
            step.getByResourceTag().ifPresent(tagId -> opfContainerBuilder.add("tagId", tagId.getValue()));

            step.getByResourceTag().ifPresent(tagId -> {
                Optional<JsonObject> resSubTag = getResourceTagSubJson(tagId.getValue());
                if (resSubTag.isPresent()) {
                    opfContainerBuilder.add("tagName", resSubTag.get().getString("name"));
                    opfContainerBuilder.add("tag", resSubTag.get());
                }
                else {
                    printErrorAndExit("Unable to find the specified resource tag in the step " + stepName);
                }
            });

            opfBuilder.add("name", anchorPrefix + "-3-" + UUID.randomUUID());
            opfBuilder.add("type", "operationalProcessFilter");

            // In this variant the process node carries no properties key.
            cpBuilder.add("type", "componentProcess");
            cpBuilder.add("name", step.getName().getValue());
            cpBuilder.add("allowFailure", false);

            String process = step.getProcess().getValue();
            // The process name goes on the outer iterator and on the process node only.
            mceiBuilder.add("componentProcessName", process);
            cpBuilder.add("componentProcessName", process);

            boolean isIgnoreChildWarnings = step.isIgnoreChildWarnings();
            mceiBuilder.add("isIgnoreChildWarnings", isIgnoreChildWarnings);
            // The container gets isIgnoreChildWarnings only as a componentEnvironmentIterator; a
            // changedResourceIterator container leaves it out.
            if (! step.getByChangedComponent().isPresent()) {
                opfContainerBuilder.add("isIgnoreChildWarnings", isIgnoreChildWarnings);
            }
            cpBuilder.add("isIgnoreChildWarnings", isIgnoreChildWarnings);

            // runOnlyOnFirst goes on the outer iterator and the container, but not on the filter
            // or the process.
            boolean runOnFirstOnlineResourceOnly = step.isRunOnFirstOnlineResourceOnly();
            mceiBuilder.add("runOnlyOnFirst", runOnFirstOnlineResourceOnly);
            opfContainerBuilder.add("runOnlyOnFirst", runOnFirstOnlineResourceOnly);

            // Assembled innermost first: process into filter, filter into container, container
            // into the outer iterator.
            opfBuilder.add("children", Json.createArrayBuilder().add(cpBuilder.build()).build());
            opfContainerBuilder.add("children", Json.createArrayBuilder().add(opfBuilder.build()).build());
            mceiBuilder.add("children",Json.createArrayBuilder().add(opfContainerBuilder.build()).build());
        }

        /**
         * Returns the id of the first component tag whose name equals tagName exactly, or an empty
         * string. Null or empty input returns at once without contacting the server. Entries
         * without a name or id are read as empty strings.
         */
        private String getComponentTagIdByName(String tagName) {
            if ( tagName == null || tagName.isEmpty() ) {
                return "";
            }

            getComponentTagInfoFromServer();

            for ( int i = 0; i < componentTags.size(); i++ ) {
                 JsonObject tagJson = componentTags.getJsonObject(i);
                 if( tagName.equals(tagJson.getString("name", "")) ) {
                     return tagJson.getString("id", "");
                 }
            }
            return "";
        }

        /**
         * Both sub-JSON lookups fill their cache first and then search it by id.
         */
        private Optional<JsonObject> getComponentTagSubJson(String tagId) {
            getComponentTagInfoFromServer();
            return getTagJson(tagId, componentTags);
        }

        private Optional<JsonObject> getResourceTagSubJson(String tagId) {
            getResourceTagInfoFromServer();
            return getTagJson(tagId, resourceTags);
        }

        /**
         * Fetches at most once per builder instance; after the first call every later step reuses
         * the cached array.
         */
        private void getComponentTagInfoFromServer() {
            if (componentTags != null) {
                return;
            }

            componentTags = getTagInfoFromServer("/cli/tags?objectType=Component", "component");
        }

        private void getResourceTagInfoFromServer() {
            if (resourceTags != null) {
                return;
            }

            resourceTags = getTagInfoFromServer("/cli/tags?objectType=Resource", "resource");
        }

        /**
         * Requests the endpoint through the ServerDataGetter returned by getDataGetter and parses
         * the body as a JSON array. A MissingDataException is passed to printErrorAndExit with the
         * tag type in the message. A body that is not a JSON array makes readArray throw a
         * JsonException.
         */
        private JsonArray getTagInfoFromServer(String endpoint, String tagType) {
            String serverData = null;
            ServerDataGetter dataGetter = ServerDataGetter.getDataGetter();
            try {
                serverData = dataGetter.getDataFromServer(endpoint);
            }
            catch( ServerDataGetter.MissingDataException e ) {
                printErrorAndExit("Unable to retrieve " + tagType + " tag information from server during upload processing");
            }

            // try-with-resources closes the reader even when parsing throws.
            try (JsonReader jsonReader = Json.createReader(new StringReader(serverData))) {
                return jsonReader.readArray();
            }
        }

        /**
         * Returns a trimmed copy of the first tag whose id matches, holding only name, color,
         * description and objectType, each empty when missing or not a string. For example,
         * {"id":"t1","name":"web","color":"#00f"} yields
         * {"name":"web","color":"#00f","description":"","objectType":""}. No match, a null id or a
         * null array give an empty Optional.
         */
        private Optional<JsonObject> getTagJson(String tagId, JsonArray tagJsonArray) {
            if ( tagId == null || tagJsonArray == null ) {
                return Optional.empty();
            }

            JsonObjectBuilder tagJsonBuilder = Json.createObjectBuilder();

            for ( int i = 0; i < tagJsonArray.size(); i++ ) {
                JsonObject tagJson = tagJsonArray.getJsonObject(i);
                if( tagId.equals(tagJson.getString("id", "")) ) {
                    tagJsonBuilder.add("name", tagJson.getString("name", ""));
                    tagJsonBuilder.add("color", tagJson.getString("color", ""));
                    tagJsonBuilder.add("description", tagJson.getString("description", ""));
                    tagJsonBuilder.add("objectType", tagJson.getString("objectType", ""));

                    return Optional.of(tagJsonBuilder.build());
                }
            }

            return Optional.empty();
        }

        /**
         * Emits a touchedResourceIterator whose single child runs the generic process. Unlike the
         * flat runProcess node, the step's properties go on the iterator and the child has none.
         * The anchor follows "P-name-<uuid>" with no level marker.
         */
        protected void processRunGenericProcessForEachAffectedResourceStep(
                        RunGenericProcessForEachAffectedResourceStep step) {
            JsonObjectBuilder trBuilder = stepBuilder;
            JsonObjectBuilder rpBuilder = Json.createObjectBuilder();

            String stepName = step.getName().getValue();
            String anchor = step.getJsonNamePrefix() + '-' + stepName + '-' + UUID.randomUUID();
            step.setAnchor(new StepName(anchor));

            trBuilder.add("type", "touchedResourceIterator");
            trBuilder.add("name", anchor);
            trBuilder.add("failFast", step.isFailFast());
            trBuilder.add("maxIteration", String.valueOf(step.getMaxConcurrentProcesses().getValue()));
            step.getPreconditionScript().ifPresent(
                            script -> trBuilder.add("preconditionScript", script.getValue()));
            trBuilder.add("properties", createProperties(step));
            boolean isIgnoreChildWarnings = step.isIgnoreChildWarnings();
            trBuilder.add("isIgnoreChildWarnings", isIgnoreChildWarnings);
            rpBuilder.add("isIgnoreChildWarnings", isIgnoreChildWarnings);

            rpBuilder.add("type", "runProcess");
            rpBuilder.add("name", step.getName().getValue());
            rpBuilder.add("processName", step.getProcess().getValue());

            trBuilder.add("children", Json.createArrayBuilder().add(rpBuilder.build()).build());
        }

        /**
         * The approval restriction becomes a flag and two comma-joined name lists. A
         * deploying-user restriction gives true with empty lists; an identity-based one gives
         * false with users and groups joined, e.g. u1 and u2 become "u1,u2". Any other restriction
         * type throws RuntimeException.
         */
        protected void processGenericManualTaskStep(GenericManualTaskStep step) {
            stepBuilder.add("type", step.getJsonKeyword());
            stepBuilder.add("name", step.getName().getValue());
            // Manual task nodes always get an empty children array.
            stepBuilder.add("children", Json.createArrayBuilder().build());
            stepBuilder.add("templateName", step.getNotificationTemplate()
                            .map(Stringish::getValue).orElse(""));
            stepBuilder.add("commentRequired", step.isCommentRequired());
            stepBuilder.add("commentPrompt", step.getCommentPrompt().map(Stringish::getValue).orElse(""));

            TaskApprovalRestriction approvalRestriction = step.getApprovalRestriction();
            if (approvalRestriction instanceof DeployingUserTaskApprovalRestriction) {
                stepBuilder.add("deployingUserOnly", true);
                stepBuilder.add("userNames", "");
                stepBuilder.add("groupNames", "");
            }
            else if (approvalRestriction instanceof IdentityBasedTaskApprovalRestriction) {
                IdentityBasedTaskApprovalRestriction identityRestriction =
                        (IdentityBasedTaskApprovalRestriction)approvalRestriction;
                stepBuilder.add("deployingUserOnly", false);
                stepBuilder.add("userNames", identityRestriction.getUsers().stream()
                                .map(Stringish::getValue).collect(Collectors.joining(",")));
                stepBuilder.add("groupNames", identityRestriction.getGroups().stream()
                                .map(Stringish::getValue).collect(Collectors.joining(",")));
            }
            else {
                throw new RuntimeException("unimplemented task restriction type: "
                                + approvalRestriction.getClass().getName());
            }

            stepBuilder.add("propDefs", createPropertyDefinitions(step.getPropertyDefinitions()));
        }
        /**
         * deployingUserOnly is taken from the restriction's type and role data goes into
         * roleRestrictionData. No user or group lists are written, and no restriction type is
         * rejected here.
         */
        protected void processAbstractManualTaskStep(AbstractManualTaskStep step) {
            stepBuilder.add("type", step.getJsonKeyword());
            stepBuilder.add("name", step.getName().getValue());
            stepBuilder.add("children", Json.createArrayBuilder().build());
            stepBuilder.add("templateName", step.getNotificationTemplate().map(Stringish::getValue).orElse(""));
            stepBuilder.add("deployingUserOnly",
                    step.getApprovalRestriction() instanceof DeployingUserTaskApprovalRestriction);
            stepBuilder.add("roleRestrictionData", createRoleRestrictionData(step.getApprovalRestriction()));
            stepBuilder.add("propDefs", createPropertyDefinitions(step.getPropertyDefinitions()));
        }

        /**
         * contextType and role entries appear only for role-based restrictions; any other
         * restriction gives just an empty roleRestrictions array, i.e. {"roleRestrictions":[]}.
         */
        protected JsonObject createRoleRestrictionData(TaskApprovalRestriction approvalRestriction) {
            JsonObjectBuilder restrictionDataBuilder = Json.createObjectBuilder();

            JsonArrayBuilder roleRestrictionsBuilder = Json.createArrayBuilder();
            if (approvalRestriction instanceof RoleBasedTaskApprovalRestriction) {
                RoleBasedTaskApprovalRestriction roleApprovalRestriction =
                    (RoleBasedTaskApprovalRestriction)approvalRestriction;
                restrictionDataBuilder.add("contextType", roleApprovalRestriction.getJsonKeyword());
                roleApprovalRestriction.getRestrictions().stream().map(this::createRoleRestriction)
                    .forEach(roleRestrictionsBuilder::add);
            }
            restrictionDataBuilder.add("roleRestrictions", roleRestrictionsBuilder.build());

            return restrictionDataBuilder.build();
        }

        /**
         * Converts each definition with one shared PropertyDefinitionToJsonBuilder; an empty list
         * gives an empty array.
         */
        protected JsonArray createPropertyDefinitions(List<PropertyDefinition> propdefs) {
            JsonArrayBuilder builder = Json.createArrayBuilder();
            PropertyDefinitionToJsonBuilder propdefBuilder = new PropertyDefinitionToJsonBuilder();
            propdefs.stream()
                .map(propdefBuilder::createPropertyDefinition)
                .forEach(builder::add);
            return builder.build();
        }

        /**
         * resourceRoleId is written only when the restriction names a resource type.
         */
        protected JsonObject createRoleRestriction(RoleRestriction restriction) {
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("roleId", restriction.getRole().getValue());
            restriction.getResourceType().ifPresent(t -> builder.add("resourceRoleId", t.getValue()));
            return builder.build();
        }

        /**
         * Start steps produce no node; processStepEnd also skips appending them.
         */
        protected void processStartStep(StartStep step) {
            // Nothing to do by default
        }

        /**
         * Writes the root graph's finish step name instead of the passed step's name, so the node
         * always matches the graph-level finish step.
         */
        protected void processFinishStep(FinishStep step) {
            FinishStep finishStep = rootGraph.getFinishStep();
            stepBuilder.add("type", "finish");
            stepBuilder.add("name", finishStep.getName().getValue());
        }

        /**
         * Writes each property as a name-to-expression string. A repeated name keeps only the last
         * value, because JsonObjectBuilder replaces an existing mapping; a step with no properties
         * gives {}.
         */
        protected JsonObject createProperties(PropertyContainer container) {
            JsonObjectBuilder propsBuilder = Json.createObjectBuilder();
            for(Property p : container.getProperties())  {
                propsBuilder.add(p.getName().getValue(), p.getExpression().getValue());
            }
            return propsBuilder.build();
        }

        /**
         * Same mapping as createProperties, applied to the post-processing properties.
         */
        JsonObject createPostProcessingProperties(PluginStep step) {
            JsonObjectBuilder propsBuilder = Json.createObjectBuilder();
            for(Property p : step.getPostProcessingProperty())  {
                propsBuilder.add(p.getName().getValue(), p.getExpression().getValue());
            }
            return propsBuilder.build();
        }

        /**
         * Must run after process, so that the array holds every step's node; it adds the children
         * key to the shared graph builder.
         */
        void attachChildren() {
            graphBuilder.add("children", childrenBuilder.build());
        }
    }

    /**
     * Second pass, which adds one edge object per action with from (source anchor), to (resolved
     * target anchor) and type. Container steps are skipped, so their contents are not walked, and
     * createNestedInstance throws if the base class asks for one.
     */
    private class EdgeBuilder extends StepGraphProcessor<GraphJsonBuilder> {
        private JsonArrayBuilder builder = Json.createArrayBuilder();

        EdgeBuilder() {
        }

        @Override
        protected GraphJsonBuilder createNestedInstance() {
            throw new RuntimeException("unused");
        }

        @Override
        protected void processStepAsStepGraphContainer(StepGraphContainer container) {
            // Edges are created in appropriate steps
        }

        @Override
        protected void processStep(Step step) {
            // Only these step kinds are accepted here; any other type throws RuntimeException.
            if (step instanceof ActionGroupStep) {
                processActionGroupStep((ActionGroupStep) step);
            } else if(step instanceof SwitchStep) {
                processSwitchStep((SwitchStep)step);
            } else if(step instanceof JoinStep) {
                processJoinStep((JoinStep)step);
            } else if (step instanceof StartStep) {
                processStartStep((StartStep) step);
            } else if (step instanceof FinishStep) {
                processFinishStep((FinishStep) step);
            } else {
                throw new RuntimeException("unimplemented step: " + step.getClass().getName());
            }
        }

        /**
         * Edges are added in success, failure, complete order, one per action, each typed by its
         * event's keyword, so one step can emit several edges to the same target under different
         * events.
         */
        protected void processActionGroupStep(ActionGroupStep step) {
            // The source is the anchor and not the step name, so iterator-style steps are
            // referenced by the name ChildrenBuilder gave them.
            String from = step.getAnchor().getValue();
            Consumer<ActionsOnEvent> eventEdgeBuilder = event -> {
                event.getActions().forEach(action -> {
                    JsonObjectBuilder b = Json.createObjectBuilder();
                    b.add("from", from);
                    b.add("to", resolveTarget(action.getTarget()));
                    b.add("type", event.getEvent().getJsonKeyword());
                    builder.add(b.build());
                });
            };
            ActionGroup actionGroup = step.getActionGroup();
            actionGroup.getActionsOnSuccess().ifPresent(eventEdgeBuilder);
            actionGroup.getActionsOnFailure().ifPresent(eventEdgeBuilder);
            actionGroup.getActionsOnComplete().ifPresent(eventEdgeBuilder);
        }

        /**
         * Each case action becomes a VALUE edge. Match-case edges carry the matched value;
         * default-case edges have no value key. All match cases are emitted before the default
         * case.
         */
        protected void processSwitchStep(SwitchStep step) {
            String from = step.getAnchor().getValue();
            Consumer<SwitchStep.SwitchStepCase> caseEdgeBuilder = kase -> {
                for (StepAction action : kase.getActions()) {
                    JsonObjectBuilder b = Json.createObjectBuilder();
                    b.add("from", from);
                    b.add("to", resolveTarget(action.getTarget()));
                    b.add("type", "VALUE");
                    if (kase instanceof SwitchStep.SwitchStepMatchCase) {
                        b.add("value", ((SwitchStep.SwitchStepMatchCase)kase).getMatch().getValue());
                    }
                    builder.add(b.build());
                }
            };
            step.getMatchCases().forEach(caseEdgeBuilder);
            step.getDefaultCase().ifPresent(caseEdgeBuilder);
        }

        /**
         * Join actions are always emitted as success edges.
         */
        protected void processJoinStep(JoinStep step) {
            String from = step.getAnchor().getValue();
            step.getActions().forEach(action -> {
                JsonObjectBuilder b = Json.createObjectBuilder();
                b.add("from", from);
                b.add("to", resolveTarget(action.getTarget()));
                b.add("type", ActionsOnEvent.Event.SUCCESS.getJsonKeyword());
                builder.add(b.build());
            });
        }

        protected void processFinishStep(FinishStep step) {
            // No outgoing edges
        }

        /**
         * Edges from the start step have only to and type (the complete keyword); no from key is
         * written.
         */
        protected void processStartStep(StartStep step) {
            step.getActions().forEach(action -> {
                JsonObjectBuilder b = Json.createObjectBuilder();
                b.add("to", resolveTarget(action.getTarget()));
                b.add("type", ActionsOnEvent.Event.COMPLETE.getJsonKeyword());
                builder.add(b.build());
            });
        }

        /**
         * Adds the edges key to the shared graph builder once the walk is done.
         */
        void attachEdges() {
            graphBuilder.add("edges", builder.build());
        }
    }

    /**
     * Third pass, which lays steps out on a diagonal in visit order: one offset entry per
     * non-start step, keyed by anchor.
     */
    private class OffsetBuilder extends StepGraphProcessor<GraphJsonBuilder> {
        private final int height;
        private final int width;
        /**
         * Position of the next box, starting at (0, 0).
         */
        private int x, y;
        private JsonArrayBuilder builder = Json.createArrayBuilder();
        OffsetBuilder() {
            height = 80;
            width = 120;
        }

        @Override
        protected GraphJsonBuilder createNestedInstance() {
            throw new RuntimeException("unused");
        }

        /**
         * Steps inside containers get no offset entries of their own.
         */
        @Override
        protected void processStepAsStepGraphContainer(StepGraphContainer container) {
            // Nested step graphs get no offsets
        }

        @Override
        protected void processStep(Step step) {
            if (step instanceof StartStep) {
                // Currently, we don't assign any offset to the start step
                return;
            }
            // The first step goes to (0,0), the next to (120,80) and the third to (240,160),
            // because x and y each advance by one box after every step.
            String anchor = step.getAnchor().getValue();
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("name", anchor);
            builder.add("x", x);
            builder.add("y", y);
            builder.add("h", height);
            builder.add("w", width);

            x += width;
            y += height;

            this.builder.add(builder.build());
        }

        void attachOffsets() {
            graphBuilder.add("offsets", builder.build());
        }
    }

    /**
     * True only when UUID.fromString accepts the value; null and unparsable strings give false. It
     * decides whether a resource tag value is written as tagId.
     */
    private boolean isValidUUID(String uuid) {
        if (uuid == null) {
            return false;
        }

        try {
            UUID.fromString(uuid);
        }
        catch(IllegalArgumentException e) {
            return false;
        }

        return true;
    }
}
