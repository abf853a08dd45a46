/*
 * Builds a StepGraph from a JSON process object. It names the finish step first, then walks the
 * children in the order JsonStepSorter.topologicalSort returns. Each child is dispatched on its
 * "type", and for iterator types on which nested child chain it holds, to a per-type StepExtractor
 * whose result is added to the shared graph. After all steps are added, the integrity and
 * map-building processors run, the "edges" array is wired into action containers, and orphan and
 * cycle checks run last. Checked ParseExceptions leave extract wrapped in
 * ParseExceptionCarrierException.
 */
package ucd.pacc.parser.json;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonStructure;
import javax.json.JsonValue;

import ucd.pacc.model.AcquireLockStep;
import ucd.pacc.model.ActionContainer;
import ucd.pacc.model.ActionGroup;
import ucd.pacc.model.ActionGroupStep;
import ucd.pacc.model.ActionStep;
import ucd.pacc.model.ActionsOnEvent;
import ucd.pacc.model.AddInventoryStatusStep;
import ucd.pacc.model.AddProcessWarningStep;
import ucd.pacc.model.ApplicationManualTaskStep;
import ucd.pacc.model.ApplicationRunComponentProcessStep;
import ucd.pacc.model.ApplyConfigurationStep;
import ucd.pacc.model.CaseMatch;
import ucd.pacc.model.ComponentManualTaskStep;
import ucd.pacc.model.ComponentRunComponentProcessStep;
import ucd.pacc.model.FinishStep;
import ucd.pacc.model.ForEachAgentStep;
import ucd.pacc.model.ForEachResourceTagStep;
import ucd.pacc.model.GenericManualTaskStep;
import ucd.pacc.model.InstallComponentStep;
import ucd.pacc.model.InstallMultipleComponentsStep;
import ucd.pacc.model.JoinStep;
import ucd.pacc.model.LockSnapshotStep;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.PluginStep;
import ucd.pacc.model.ReleaseLockStep;
import ucd.pacc.model.RemoveInventoryStatusStep;
import ucd.pacc.model.RollbackComponentStep;
import ucd.pacc.model.RollbackMultipleComponentsStep;
import ucd.pacc.model.RunGenericProcessForEachAffectedResourceStep;
import ucd.pacc.model.RunGenericProcessStep;
import ucd.pacc.model.RunOperationalProcessForMultipleComponentsStep;
import ucd.pacc.model.RunProcessForEachVersionStep;
import ucd.pacc.model.SetFinalProcessStatusStep;
import ucd.pacc.model.Step;
import ucd.pacc.model.StepActionFinish;
import ucd.pacc.model.StepActionStart;
import ucd.pacc.model.StepGraph;
import ucd.pacc.model.StepName;
import ucd.pacc.model.SwitchStep;
import ucd.pacc.model.UninstallComponentStep;
import ucd.pacc.model.UninstallMultipleComponentsStep;
import ucd.pacc.parser.MissingEdgeSourceException;
import ucd.pacc.parser.MissingEdgeTargetException;
import ucd.pacc.parser.ParseException;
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
import ucd.pacc.util.JsonUtil;
import ucd.pacc.util.ParseExceptionCarrierException;
import ucd.pacc.util.StringParser;
import ucd.pacc.util.Util;

class GraphExtractor
{
	/**
	 * Whole process object; its "children" supply the steps and its "edges" supply the
	 * connections.
	 */
	private JsonObject json;

	/**
	 * Path-query helper, used here for filter lookups and handed to every step extractor.
	 */
	private JsonUtil jsonUtil;

	/**
	 * Created once per extractor and filled in place by extract, which returns this same instance.
	 */
	private StepGraph graph;

	/**
	 * Attached to every SyntaxException and edge exception raised here, and passed to each
	 * extractor and to the string parser.
	 */
	private ParseSourcePosition position;

	/**
	 * All three arguments are checked with requireNonNull, so a null fails here with
	 * NullPointerException rather than later during extract.
	 */
	GraphExtractor(JsonObject json, ParseSourcePosition position, JsonUtil jsonUtil)
	{
		this.json = Objects.requireNonNull(json);
		this.position = Objects.requireNonNull(position);
		this.jsonUtil = Objects.requireNonNull(jsonUtil);

		this.graph = new StepGraph();
	}

	/**
	 * Runs the whole pipeline once: steps, then checks and maps, then edges, then orphan and cycle
	 * checks. ParseException from findFinishStepName or a processor is rethrown as the unchecked
	 * ParseExceptionCarrierException. Helpers that cannot throw checked exceptions raise the
	 * carrier directly.
	 */
	StepGraph extract()
	{
		try
		{
			// The finish step is named before the loop because the loop skips "finish" children. A
			// missing finish child stops extraction with a SyntaxException before any other step
			// is read.
			graph.getFinishStep().setName(findFinishStepName());

			// Each sorted element is cast to JsonObject and must have a string "type". A
			// non-object child fails with ClassCastException, and a missing "type" makes getString
			// throw.
			final JsonArray childrenArray = JsonStepSorter.topologicalSort(json);
			for (int i = 0; i < childrenArray.size(); ++i)
			{
				final JsonObject stepJson = (JsonObject) childrenArray.get(i);
				final String stepType = stepJson.getString("type");

				// Step types are matched without regard to case, so "Plugin" and "plugin" both
				// select the plugin extractor. A type that matches no branch adds no step.
				if (stepType.equalsIgnoreCase("finish"))
				{
					// already extracted above
				}
				else if (stepType.equalsIgnoreCase("plugin"))
				{
					graph.addStep(extractPluginStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("join"))
				{
					graph.addStep(extractJoinStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("switch"))
				{
					graph.addStep(extractSwitchStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("componentEnvironmentIterator"))
				{
					// The variant is chosen by which wrapper child holds a componentProcess. The
					// branches are tried in order and the first match wins, and each
					// findUniqueJsonObject level needs exactly one match. For example, one
					// allVersionsIterator with one componentProcess child yields
					// RunProcessForEachVersionStep. A lone direct componentProcess child is the
					// last fallback, and if nothing matches no step is added.
					if (findUniqueJsonObject(stepJson, "$.children[?(@.type == 'inventoryVersionDiff')]")
							.flatMap(ivd -> findUniqueJsonObject(ivd, "$.children[?(@.type == 'componentProcess')]")).isPresent())
					{
						graph.addStep(extractInstallComponentStep(stepJson));
					}
					else if (findUniqueJsonObject(stepJson, "$.children[?(@.type == 'allVersionsIterator')]")
							.flatMap(avi -> findUniqueJsonObject(avi, "$.children[?(@.type == 'componentProcess')]")).isPresent())
					{
						graph.addStep(extractRunProcessForEachVersionStep(stepJson));
					}
					else if (findUniqueJsonObject(stepJson, "$.children[?(@.type == 'uninstallAllVersionsIterator')]")
							.flatMap(uav -> findUniqueJsonObject(uav, "$.children[?(@.type == 'componentProcess')]")).isPresent())
					{
						graph.addStep(extractUninstallComponentStep(stepJson));
					}
					else if (findUniqueJsonObject(stepJson, "$.children[?(@.type == 'uninstallVersionDiff')]")
							.flatMap(uvd -> findUniqueJsonObject(uvd, "$.children[?(@.type == 'componentProcess')]")).isPresent())
					{
						graph.addStep(extractRollbackComponentStep(stepJson));
					}
					else if (findUniqueJsonObject(stepJson, "$.children[?(@.type == 'configurationDiff')]")
							.flatMap(cd -> findUniqueJsonObject(cd, "$.children[?(@.type == 'componentProcess')]")).isPresent())
					{
						graph.addStep(extractApplyConfigurationStep(stepJson));
					}
					else if (findUniqueJsonObject(stepJson, "$.children[?(@.type == 'componentProcess')]").isPresent())
					{
						graph.addStep(extractApplicationRunComponentProcessStepWithoutChangedComponents(stepJson));
					}
				}
				else if (stepType.equalsIgnoreCase("multiComponentEnvironmentIterator"))
				{
					// Each chain goes one level deeper than in the single-component case: a unique
					// componentEnvironmentIterator or changedResourceIterator child, then a
					// wrapper, then a unique componentProcess. As above, the first chain found
					// decides the step class.
					if (findUniqueJsonObject(stepJson, "$.children[?(@.type == 'componentEnvironmentIterator')]")
							.flatMap(cei -> findUniqueJsonObject(cei, "$.children[?(@.type == 'inventoryVersionDiff')]"))
							.flatMap(ivd -> findUniqueJsonObject(ivd, "$.children[?(@.type == 'componentProcess')]")).isPresent())
					{
						graph.addStep(extractInstallMultipleComponentsStep(stepJson));
					}
					else if (findUniqueJsonObject(stepJson, "$.children[?(@.type == 'componentEnvironmentIterator')]")
							.flatMap(cei -> findUniqueJsonObject(cei, "$.children[?(@.type == 'uninstallAllVersionsIterator')]"))
							.flatMap(uav -> findUniqueJsonObject(uav, "$.children[?(@.type == 'componentProcess')]")).isPresent())
					{
						graph.addStep(extractUninstallMultipleComponentsStep(stepJson));
					}
					else if (findUniqueJsonObject(stepJson, "$.children[?(@.type == 'componentEnvironmentIterator')]")
							.flatMap(cei -> findUniqueJsonObject(cei, "$.children[?(@.type == 'uninstallVersionDiff')]"))
							.flatMap(uvd -> findUniqueJsonObject(uvd, "$.children[?(@.type == 'componentProcess')]")).isPresent())
					{
						graph.addStep(extractRollbackMultipleComponentsStep(stepJson));
					}
					else if (findUniqueJsonObject(stepJson, "$.children[?(@.type == 'componentEnvironmentIterator')]")
							.flatMap(cei -> findUniqueJsonObject(cei, "$.children[?(@.type == 'operationalProcessFilter')]"))
							.flatMap(opf -> findUniqueJsonObject(opf, "$.children[?(@.type == 'componentProcess')]")).isPresent())
					{
						// The same extractor family as the changedResourceIterator branch below,
						// differing only in the outer iterator child, which selects the
						// WithoutChangedComponents variant.
						graph.addStep(extractRunOperationalProcessForMultipleComponentsStepWithoutChangedComponents(stepJson));
					}
					else if (findUniqueJsonObject(stepJson, "$.children[?(@.type == 'changedResourceIterator')]")
							.flatMap(cri -> findUniqueJsonObject(cri, "$.children[?(@.type == 'operationalProcessFilter')]"))
							.flatMap(opf -> findUniqueJsonObject(opf, "$.children[?(@.type == 'componentProcess')]")).isPresent())
					{
						graph.addStep(extractRunOperationalProcessForMultipleComponentsStepWithChangedComponents(stepJson));
					}
				}
				else if (stepType.equalsIgnoreCase("eachTagIterator"))
				{
					graph.addStep(extractForEachResourceTagStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("eachAgentIterator"))
				{
					graph.addStep(extractForEachAgentStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("acquireLock"))
				{
					graph.addStep(extractAcquireLockStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("releaseLock"))
				{
					graph.addStep(extractReleaseLockStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("lockSnapshot"))
				{
					graph.addStep(extractLockSnapshotStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("setStatus"))
				{
					graph.addStep(extractSetFinalProcessStatusStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("addResourceInventory"))
				{
					graph.addStep(extractAddInventoryStatusStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("removeResourceInventory"))
				{
					graph.addStep(extractRemoveInventoryStatusStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("addWarning"))
				{
					graph.addStep(extractAddProcessWarningStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("applicationManualTask"))
				{
					graph.addStep(extractApplicationManualTaskStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("componentManualTask"))
				{
					graph.addStep(extractComponentManualTaskStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("manualTask"))
				{
					graph.addStep(extractGenericManualTaskStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("runProcess"))
				{
					graph.addStep(extractRunGenericProcessStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("componentProcess"))
				{
					graph.addStep(extractComponentRunComponentProcessStep(stepJson));
				}
				else if (stepType.equalsIgnoreCase("changedResourceIterator") && findUniqueJsonObject(stepJson, "$.children[?(@.type == 'componentProcess')]").isPresent())
				{
					graph.addStep(extractApplicationRunComponentProcessStepWithChangedComponents(stepJson));
				}
				else if (stepType.equalsIgnoreCase("touchedResourceIterator") && findUniqueJsonObject(stepJson, "$.children[?(@.type == 'runProcess')]").isPresent())
				{
					// A touchedResourceIterator needs exactly one runProcess child, not a
					// componentProcess, to be extracted.
					graph.addStep(extractRunGenericProcessForEachAffectedResourceStep(stepJson));
				}
			}


			// check graph for integrity (names, anchors, etc.) and construct additional maps

			new CheckStepNameUniquenessProcessor().process(graph);
			// The checks run in the order written; each receives the graph as built so far and, if
			// it fails, ends extract through the catch below.
			new CheckStepAnchorUniquenessProcessor().process(graph);
			new CheckPropertyNameUniquenessProcessor().process(graph);
			new CheckPropertyDefinitionNameUniquenessProcessor().process(graph);
			new CheckPropertyDefinitionDefaultsAgainstPatternsProcessor().process(graph);
			// These map-building processors run before edge wiring, and edge wiring resolves both
			// endpoints with getStepByAnchor.
			new PopulateStepByNameMapProcessor().process(graph);
			new PopulateStepByAnchorMapProcessor().process(graph);
			new CheckMissingActionTargetProcessor().process(graph);


			// connect step action edges based on extracted edge objects

			findEdges().forEach(this::addEdge);

			// Orphan and cycle checks run only after every edge is wired, since both depend on the
			// connections and not just on the steps.
			new CheckNoOrphansProcessor().process(graph);
			new CheckNoCyclesProcessor().process(graph);

			return graph;
		}
		catch (ParseException e)
		{
			// The carrier is unchecked, so callers of extract see one exception type for every
			// parse failure raised here.
			throw new ParseExceptionCarrierException(e);
		}
	}

	/**
	 * Reads the name of the finish child, builds a StepName through createParser, and throws
	 * SyntaxException at this position if findUnique returns empty.
	 */
	private StepName findFinishStepName() throws ParseException
	{
		return jsonUtil
				.<String>findUnique(json, "$.children[?(@.type == 'finish')].name")
				.map(createParser(StepName::new))
				.orElseThrow(() -> new SyntaxException(Optional.of(position), "finish step not found"));
	}

	/**
	 * Reads the top-level "edges" array; elements are cast to JsonObject lazily as addEdge
	 * consumes the stream, so a non-object edge fails at that point.
	 */
	private Stream<JsonObject> findEdges()
	{
		final JsonArray edges = json.getJsonArray("edges");
		return edges.stream().map(JsonObject.class::cast);
	}

	/**
	 * "to" and "type" are read with getString and so must be present strings, while "from" and
	 * "value" are optional. The target is resolved before the source, so an edge missing both
	 * steps reports the target. For example, {"from":"a","to":"b","type":"FAILURE"}, where anchor
	 * a is an ActionGroupStep, puts a start of b into a's on-failure actions.
	 */
	private void addEdge(JsonObject edge)
	{
		final StepName toStepAnchor = parse(StepName::new, edge.getString("to"));

		final Optional<StepName> from = Optional
				.ofNullable(edge.getJsonString("from"))
				.map(JsonString::getString)
				.map(createParser(StepName::new));

		final String type = edge.getString("type");
		// The value is read for every edge but used only on the VALUE path, where it picks the
		// switch case.
		final Optional<String> value = Optional.ofNullable(edge.getJsonString("value")).map(JsonString::getString);

		final Step toStep;
		{
			final Optional<Step> step = graph.getStepByAnchor(toStepAnchor);
			if (!step.isPresent())
			{
				throw new ParseExceptionCarrierException(new MissingEdgeTargetException(Optional.of(position), "missing edge target: step=" + toStepAnchor.quote(), toStepAnchor));
			}
			toStep = step.get();
		}

		// An edge without "from" leaves the graph's start step; its type and value are not
		// consulted.
		if (!from.isPresent())
		{
			addStartEdge(toStep);
			return;
		}

		final StepName fromStepAnchor = from.get();

		final Step fromStep = graph.getStepByAnchor(fromStepAnchor).orElseThrow(() -> new ParseExceptionCarrierException(new MissingEdgeSourceException(Optional.of(position), "missing edge source: step=" + fromStepAnchor.quote(), fromStepAnchor)));

		// The edge type is compared with case-sensitive equals, unlike the step types above;
		// "value" would not select the switch path.
		if (type.equals("VALUE"))
		{
			if (!(fromStep instanceof SwitchStep))
			{
				// Wrapped at once because this method is called from forEach and cannot throw the
				// checked ParseException.
				throw new ParseExceptionCarrierException(new SyntaxException(Optional.of(position), "'VALUE' edge source is not a switch: source=" + fromStep.getName().quote()));
			}

			addSwitchEdge((SwitchStep) fromStep, toStep, value);
		}
		else
		{
			if (fromStep instanceof ActionStep)
			{
				// For an ActionStep source the edge type is ignored; any non-VALUE type links the
				// same way.
				addStepActionStepEdge((ActionStep) fromStep, toStep);
			}
			else if (fromStep instanceof ActionGroupStep)
			{
				addActionGroupStepEdge((ActionGroupStep) fromStep, toStep, type);
			}
			else
			{
				// Any other source class ends with a plain RuntimeException, not the parse
				// carrier.
				throw new RuntimeException("unimplemented edge handling for step: type=" + fromStep.getClass().getName());
			}
		}
	}

	private void addStartEdge(Step toStep)
	{
		addStepActionContainerEdge(graph.getStartStep(), toStep);
	}

	/**
	 * Routes a switch edge into one of the switch's cases and then adds the target action to that
	 * case.
	 */
	private void addSwitchEdge(SwitchStep fromStep, Step toStep, Optional<String> value)
	{
		final SwitchStep.SwitchStepCase kase;

		// A missing or empty value selects the default case. For example, value "" goes to
		// default, while value "x" is parsed into a CaseMatch and passed to getOrCreateMatchCase.
		if (!value.isPresent() || value.get().isEmpty())
		{
			kase = fromStep.getOrCreateDefaultCase();
		}
		else
		{
			kase = fromStep.getOrCreateMatchCase(createParser(CaseMatch::new).apply(value.get()));
		}

		addStepActionContainerEdge(kase, toStep);
	}

	private void addStepActionStepEdge(ActionStep fromStep, Step toStep)
	{
		addStepActionContainerEdge(fromStep, toStep);
	}

	/**
	 * Maps the edge type to one of the group's event containers: SUCCESS to on-success, FAILURE to
	 * on-failure, ALWAYS to on-complete. The match is case-sensitive, and anything else raises a
	 * SyntaxException inside the carrier.
	 */
	private void addActionGroupStepEdge(ActionGroupStep fromStep, Step toStep, String type)
	{
		final ActionGroup actionGroup = fromStep.getActionGroup();

		final ActionsOnEvent actionContainer;

		switch (type)
		{
			case "SUCCESS":
				actionContainer = actionGroup.getOrCreateActionsOnSuccess();
				break;

			case "FAILURE":
				actionContainer = actionGroup.getOrCreateActionsOnFailure();
				break;

			case "ALWAYS":
				actionContainer = actionGroup.getOrCreateActionsOnComplete();
				break;

			default:
				throw new ParseExceptionCarrierException(new SyntaxException(Optional.of(position), "unrecognized edge type: type=" + Util.escape(type)));
		}

		addStepActionContainerEdge(actionContainer, toStep);
	}

	/**
	 * Every edge kind ends here. A finish target is added as StepActionFinish holding the
	 * FinishStep object itself, while any other target is added as StepActionStart by step name,
	 * not by the anchor used to find it.
	 */
	private void addStepActionContainerEdge(ActionContainer container, Step toStep)
	{
		if (toStep instanceof FinishStep)
		{
			container.addAction(new StepActionFinish((FinishStep) toStep));
		}
		else
		{
			container.addAction(new StepActionStart(toStep.getName()));
		}
	}

	/**
	 * Each extract method builds a fresh StepExtractor for one child object with the shared
	 * position and jsonUtil, and returns its result for the dispatcher to add.
	 */
	private PluginStep extractPluginStep(JsonObject object)
	{
		return new StepExtractorPlugin(position, object, jsonUtil).extract();
	}

	private JoinStep extractJoinStep(JsonObject object)
	{
		return new StepExtractorJoin(position, object, jsonUtil).extract();
	}

	private SwitchStep extractSwitchStep(JsonObject object)
	{
		return new StepExtractorSwitch(position, object, jsonUtil).extract();
	}

	private InstallComponentStep extractInstallComponentStep(JsonObject object)
	{
		return new StepExtractorInstallComponent(position, object, jsonUtil).extract();
	}

	private RunProcessForEachVersionStep extractRunProcessForEachVersionStep(JsonObject object)
	{
		return new StepExtractorRunProcessForEachVersion(position, object, jsonUtil).extract();
	}

	private RollbackComponentStep extractRollbackComponentStep(JsonObject object)
	{
		return new StepExtractorRollbackComponent(position, object, jsonUtil).extract();
	}

	private ApplyConfigurationStep extractApplyConfigurationStep(JsonObject object)
	{
		return new StepExtractorApplyConfiguration(position, object, jsonUtil).extract();
	}

	private UninstallComponentStep extractUninstallComponentStep(JsonObject object)
	{
		return new StepExtractorUninstallComponent(position, object, jsonUtil).extract();
	}

	private InstallMultipleComponentsStep extractInstallMultipleComponentsStep(JsonObject object)
	{
		return new StepExtractorInstallMultipleComponents(position, object, jsonUtil).extract();
	}

	private UninstallMultipleComponentsStep extractUninstallMultipleComponentsStep(JsonObject object)
	{
		return new StepExtractorUninstallMultipleComponents(position, object, jsonUtil).extract();
	}

	private RollbackMultipleComponentsStep extractRollbackMultipleComponentsStep(JsonObject object)
	{
		return new StepExtractorRollbackMultipleComponents(position, object, jsonUtil).extract();
	}

	private ForEachResourceTagStep extractForEachResourceTagStep(JsonObject object)
	{
		return new StepExtractorForEachResourceTag(position, object, jsonUtil).extract();
	}

	private ForEachAgentStep extractForEachAgentStep(JsonObject object)
	{
		return new StepExtractorForEachAgent(position, object, jsonUtil).extract();
	}

	private AcquireLockStep extractAcquireLockStep(JsonObject object)
	{
		return new StepExtractorAcquireLock(position, object, jsonUtil).extract();
	}

	private ReleaseLockStep extractReleaseLockStep(JsonObject object)
	{
		return new StepExtractorReleaseLock(position, object, jsonUtil).extract();
	}

	private LockSnapshotStep extractLockSnapshotStep(JsonObject object)
	{
		return new StepExtractorLockSnapshot(position, object, jsonUtil).extract();
	}

	private SetFinalProcessStatusStep extractSetFinalProcessStatusStep(JsonObject object)
	{
		return new StepExtractorSetFinalProcessStatus(position, object, jsonUtil).extract();
	}

	private AddInventoryStatusStep extractAddInventoryStatusStep(JsonObject object)
	{
		return new StepExtractorAddInventoryStatus(position, object, jsonUtil).extract();
	}

	private RemoveInventoryStatusStep extractRemoveInventoryStatusStep(JsonObject object)
	{
		return new StepExtractorRemoveInventoryStatus(position, object, jsonUtil).extract();
	}

	private AddProcessWarningStep extractAddProcessWarningStep(JsonObject object)
	{
		return new StepExtractorAddProcessWarning(position, object, jsonUtil).extract();
	}

	private ApplicationManualTaskStep extractApplicationManualTaskStep(JsonObject object)
	{
		return new StepExtractorApplicationManualTask(position, object, jsonUtil).extract();
	}

	private ComponentManualTaskStep extractComponentManualTaskStep(JsonObject object)
	{
		return new StepExtractorComponentManualTask(position, object, jsonUtil).extract();
	}

	private GenericManualTaskStep extractGenericManualTaskStep(JsonObject object)
	{
		return new StepExtractorGenericManualTask(position, object, jsonUtil).extract();
	}

	private RunGenericProcessStep extractRunGenericProcessStep(JsonObject object)
	{
		return new StepExtractorRunGenericProcess(position, object, jsonUtil).extract();
	}

	private ComponentRunComponentProcessStep extractComponentRunComponentProcessStep(JsonObject object)
	{
		return new StepExtractorComponentRunComponentProcess(position, object, jsonUtil).extract();
	}

	private ApplicationRunComponentProcessStep extractApplicationRunComponentProcessStepWithoutChangedComponents(JsonObject object)
	{
		// Used for a componentEnvironmentIterator whose only match is a direct componentProcess
		// child.
		return new StepExtractorApplicationRunComponentProcess.WithoutChangedComponents(position, object, jsonUtil).extract();
	}

	private ApplicationRunComponentProcessStep extractApplicationRunComponentProcessStepWithChangedComponents(JsonObject object)
	{
		// Used for a top-level changedResourceIterator holding one componentProcess child.
		return new StepExtractorApplicationRunComponentProcess.WithChangedComponents(position, object, jsonUtil).extract();
	}

	private RunOperationalProcessForMultipleComponentsStep extractRunOperationalProcessForMultipleComponentsStepWithoutChangedComponents(JsonObject object)
	{
		// Chosen when the multi-component iterator wraps a componentEnvironmentIterator leading to
		// an operationalProcessFilter.
		return new StepExtractorRunOperationalProcessForMultipleComponents.WithoutChangedComponents(position, object, jsonUtil).extract();
	}

	private RunOperationalProcessForMultipleComponentsStep extractRunOperationalProcessForMultipleComponentsStepWithChangedComponents(JsonObject object)
	{
		// Chosen when the multi-component iterator wraps a changedResourceIterator leading to an
		// operationalProcessFilter.
		return new StepExtractorRunOperationalProcessForMultipleComponents.WithChangedComponents(position, object, jsonUtil).extract();
	}

	private RunGenericProcessForEachAffectedResourceStep extractRunGenericProcessForEachAffectedResourceStep(JsonObject object)
	{
		// Reached only for a touchedResourceIterator whose single runProcess child was found by
		// the dispatcher.
		return new StepExtractorRunGenericProcessForEachAffectedResource(position, object, jsonUtil).extract();
	}

	private Stream<JsonObject> findJsonObjects(String path)
	{
		final JsonArray steps = (JsonArray) jsonUtil.find(json, path);
		return steps.stream().map(JsonObject.class::cast);
	}

	/**
	 * Searches from any root, so calls can be chained through nested objects. The result is empty
	 * unless the query returns exactly one element and that element is a JsonObject. For example,
	 * two componentProcess children give an empty result, so the dispatcher treats the chain as
	 * absent.
	 */
	private Optional<JsonObject> findUniqueJsonObject(JsonStructure root, String path)
	{
		final JsonArray array = (JsonArray) jsonUtil.find(root, path);
		final JsonValue value;

		// Short-circuit order matters: array.get(0) is read and assigned only once the size is
		// known to be 1.
		if (array.size() != 1 || !((value = array.get(0)) instanceof JsonObject))
		{
			return Optional.empty();
		}
		else
		{
			return Optional.of((JsonObject) value);
		}
	}

	/**
	 * Parses a single string immediately with the same error handling as createParser.
	 */
	private <U> U parse(Function<String, U> ctor, String value)
	{
		return createParser(ctor).apply(value);
	}

	/**
	 * The returned Function cannot throw checked exceptions, so parsing goes through
	 * parseWithExceptionCarrier with this position. That lets it be used inside Optional.map, as
	 * findFinishStepName and addEdge do.
	 */
	private <U> Function<String, U> createParser(Function<String, U> ctor)
	{
		return (final String value) -> StringParser.parseWithExceptionCarrier(position, ctor, value);
	}
}
