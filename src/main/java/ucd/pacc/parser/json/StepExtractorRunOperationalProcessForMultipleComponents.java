/*
 * Builds a RunOperationalProcessForMultipleComponentsStep from a JSON step object. Each variant
 * names the iterator container type that holds the operational process filter. The step name and
 * resource tag lookups build their JSON paths from that type, so the same code reads both layouts.
 * extract constructs the step and applies the shared settings through configureStep. It then sets
 * the component tag, the changed-component selection and the optional concurrency limit. Only
 * WithChangedComponents returns a changed-component selection, made from the
 * changedResourceIterator's selection mode and monitored tag.
 */
package ucd.pacc.parser.json;

import java.util.Optional;

import javax.json.JsonObject;

import ucd.pacc.model.ChangedComponentResourceSelectionMode;
import ucd.pacc.model.ChangedComponentResourceTagSelection;
import ucd.pacc.model.ComponentTagName;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.ResourceTagName;
import ucd.pacc.model.RunOperationalProcessForMultipleComponentsStep;
import ucd.pacc.model.StepName;
import ucd.pacc.util.JsonUtil;
import ucd.pacc.util.Util;

abstract class StepExtractorRunOperationalProcessForMultipleComponents
		extends StepExtractorAppProcess<RunOperationalProcessForMultipleComponentsStep>
{
	static class WithoutChangedComponents extends StepExtractorRunOperationalProcessForMultipleComponents
	{
		WithoutChangedComponents(ParseSourcePosition position, JsonObject object, JsonUtil jsonUtil)
		{
			super(position, object, jsonUtil);
		}

		@Override
		protected Optional<ChangedComponentResourceTagSelection> getByChangedComponent()
		{
			return Optional.empty();
		}

		@Override
		protected String getOperationalProcessFilterContainerType()
		{
			// Without changed components, the filter sits under a componentEnvironmentIterator
			// child.
			return "componentEnvironmentIterator";
		}
	}

	static class WithChangedComponents extends StepExtractorRunOperationalProcessForMultipleComponents
	{
		WithChangedComponents(ParseSourcePosition position, JsonObject object, JsonUtil jsonUtil)
		{
			super(position, object, jsonUtil);
		}

		@Override
		protected Optional<ChangedComponentResourceTagSelection> getByChangedComponent()
		{
			ChangedComponentResourceTagSelection result =
					new ChangedComponentResourceTagSelection(getSelectionMode());

			// The monitored tag may be empty; the selection is returned either way, carrying only
			// its mode.
			result.setByComponentTag(getMonitoredComponentTag());

			return Optional.of(result);
		}

		@Override
		protected String getOperationalProcessFilterContainerType()
		{
			// With changed components, the filter sits under a changedResourceIterator child
			// instead.
			return "changedResourceIterator";
		}

		private ChangedComponentResourceSelectionMode getSelectionMode()
		{
			// The mode is required and is read from the changedResourceIterator child, not from
			// the base object.
			return parse(ChangedComponentResourceSelectionMode::getForJsonKeyword,
					mustFindString(new JsonKey("resourceSelectionMode"),
							new JsonPath("$.children[?(@.type == 'changedResourceIterator')]")));
		}

		// Tries the known locations of the monitored tag in turn, falling back to the step's base object.
		private Optional<ComponentTagName> getMonitoredComponentTag()
		{
			JsonPath containerPath = new JsonPath("$.children[?(@.type == 'changedResourceIterator')]");

			// A key holding an empty string counts as absent here, so the next location is tried.
			Optional<ComponentTagName> componentTagName = findString(new JsonKey("monitorTagName"), containerPath)
					.filter(Util::isNotEmpty)
					.map(createParser(ComponentTagName::new));

			if (!componentTagName.isPresent())
			{
				componentTagName = findString(new JsonKey("monitorTag"), containerPath)
						.filter(Util::isNotEmpty)
						.map(createParser(ComponentTagName::new));
			}

			if (!componentTagName.isPresent())
			{
				// This handles monitorTag given as an object instead of a string.
				Optional<JsonObject> monitorTagObject = findJsonObject(new JsonKey("monitorTag"), containerPath);
				if (monitorTagObject.isPresent())
				{
					// getString with a null default returns null when name is missing or is not a
					// string, rather than throwing.
					String tagName = monitorTagObject.get().getString("name", null);
					if (tagName != null && !tagName.isEmpty())
					{
						componentTagName = Optional.of(new ComponentTagName(tagName));
					}
				}
			}

			if (!componentTagName.isPresent())
			{
				// This is the last fallback; if the base object has no non-empty monitorTagName
				// either, the result is empty.
				componentTagName = findString(new JsonKey("monitorTagName"), BASE)
						.filter(Util::isNotEmpty)
						.map(createParser(ComponentTagName::new));
			}

			return componentTagName;
		}
	}

	public StepExtractorRunOperationalProcessForMultipleComponents(ParseSourcePosition position, JsonObject object,
			JsonUtil jsonUtil)
	{
		super(position, object, "run operation process for multiple components step", jsonUtil);
	}

	@Override
	public RunOperationalProcessForMultipleComponentsStep extract()
	{
		RunOperationalProcessForMultipleComponentsStep step =
				new RunOperationalProcessForMultipleComponentsStep(position, getStepName(), getProcessName());

		// The shared settings are applied before the tag and changed-component fields specific to
		// this step type.
		configureStep(step);

		step.setByComponentTag(getByComponentTag());
		step.setByChangedComponent(getByChangedComponent());

		// The limit is set only when present.
		getMaxConcurrentComponents().ifPresent(step::setMaxConcurrentComponents);

		return step;
	}

	@Override
	protected StepName getStepName()
	{
		// For WithoutChangedComponents the path expands to $.children[?(@.type ==
		// 'componentEnvironmentIterator')].children[?(@.type ==
		// 'operationalProcessFilter')].children[?(@.type == 'componentProcess')].
		return parse(StepName::new, mustFindString(new JsonKey("name"),
				new JsonPath("$.children[?(@.type == '" + getOperationalProcessFilterContainerType()
						+ "')].children[?(@.type == 'operationalProcessFilter')].children"
						+ "[?(@.type == 'componentProcess')]")));
	}

	@Override
	protected Optional<ResourceTagName> getByResourceTag()
	{
		// The tag is looked up on the iterator container, trying tagId, then tagName, then a tag
		// object, and the first hit wins.
		String containerPath = "$.children[?(@.type == '" + getOperationalProcessFilterContainerType() + "')]";
		Optional<String> optionalTag = findString(new JsonKey("tagId"), new JsonPath(containerPath));

		if (optionalTag.isPresent())
		{
			return Optional.of(new ResourceTagName(optionalTag.get()));
		}

		optionalTag = findString(new JsonKey("tagName"), new JsonPath(containerPath));

		if (optionalTag.isPresent())
		{
			return Optional.of(new ResourceTagName(optionalTag.get()));
		}

		Optional<JsonObject> tagObjectOpt = findJsonObject(new JsonKey("tag"), new JsonPath(containerPath));

		if (tagObjectOpt.isPresent())
		{
			// A tag object is converted by the inherited helper, which itself returns an Optional.
			return extractResourceTagNameFromTagObject(tagObjectOpt.get());
		}

		// None of the three forms is present, so no resource tag is set.
		return Optional.empty();
	}

	protected abstract Optional<ChangedComponentResourceTagSelection> getByChangedComponent();

	protected abstract String getOperationalProcessFilterContainerType();
}
