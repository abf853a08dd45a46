/*
 * Turns one JSON step object into an ApplicationRunComponentProcessStep. extract builds the step
 * from the name, component and process found under the child of type componentProcess, then copies
 * the optional settings onto it, and reads properties from that same child. The two nested
 * variants differ only in the changed-component selection. WithoutChangedComponents supplies none.
 * WithChangedComponents builds a list selection from resourceSelectionMode and componentNames on
 * the base object.
 */
package ucd.pacc.parser.json;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;

import ucd.pacc.model.ApplicationRunComponentProcessStep;
import ucd.pacc.model.ChangedComponentResourceListSelection;
import ucd.pacc.model.ChangedComponentResourceSelectionMode;
import ucd.pacc.model.ComponentName;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.ProcessName;
import ucd.pacc.model.Property;
import ucd.pacc.model.StepName;
import ucd.pacc.util.JsonUtil;
import ucd.pacc.util.Util;

abstract class StepExtractorApplicationRunComponentProcess extends StepExtractor<ApplicationRunComponentProcessStep>
{
	/**
	 * Variant for steps without a changed-component list; getByChangedComponent returns an empty
	 * Optional, so extract stores an empty selection.
	 */
	static class WithoutChangedComponents extends StepExtractorApplicationRunComponentProcess
	{
		WithoutChangedComponents(ParseSourcePosition position, JsonObject object, JsonUtil jsonUtil)
		{
			super(position, object, jsonUtil);
		}

		@Override
		protected Optional<ChangedComponentResourceListSelection> getByChangedComponent()
		{
			return Optional.empty();
		}
	}

	/**
	 * Variant that reads the selection mode and component names from the base object, not from the
	 * componentProcess child.
	 */
	static class WithChangedComponents extends StepExtractorApplicationRunComponentProcess
	{
		WithChangedComponents(ParseSourcePosition position, JsonObject object, JsonUtil jsonUtil)
		{
			super(position, object, jsonUtil);
		}

		@Override
		protected Optional<ChangedComponentResourceListSelection> getByChangedComponent()
		{
			// The mode is resolved before any names are read, so a bad mode fails before
			// componentNames is inspected. The selection is still returned when componentNames is
			// absent; it then simply holds no components.
			ChangedComponentResourceListSelection result =
					new ChangedComponentResourceListSelection(getSelectionMode());

			// Names are added in input order. Each one is wrapped by parse, so a name that
			// ComponentName rejects is reported through the extractor's parse handling.
			getComponentNameStrings().map(s -> parse(ComponentName::new, s)).forEach(result::addComponent);

			return Optional.of(result);
		}

		private ChangedComponentResourceSelectionMode getSelectionMode()
		{
			// resourceSelectionMode is required. Its text is mapped to the enum through
			// getForJsonKeyword.
			return parse(ChangedComponentResourceSelectionMode::getForJsonKeyword,
					mustFindString(new JsonKey("resourceSelectionMode"), BASE));
		}

		// Component names may be given as a JSON array of strings or as a comma-separated string.
		private Stream<String> getComponentNameStrings()
		{
			// A missing componentNames key yields an empty stream through the orElse below, not an
			// error.
			return Optional.ofNullable(object.get("componentNames"))
					.map(names ->
					{
						switch(names.getValueType())
						{
						case ARRAY:
							JsonArray array = (JsonArray) names;
							// Every element is checked before the cast that follows, so a
							// non-string element is reported against componentNames.
							return array.stream().peek(name -> checkIsJsonString("componentNames", name))
									.map(JsonString.class::cast).map(JsonString::getString);

						case STRING:
							String string = ((JsonString) names).getString();
							// Splitting on commas with surrounding whitespace, then trimming, then
							// dropping empties turns " a , b,,c " into a, b, c.
							return Arrays.stream(string.split("\\s*,\\s*")).map(String::trim)
									.filter(Util::isNotEmpty);

						default:
							// Any other JSON type, including number, object, boolean or null, is
							// rejected with a syntax exception that names the surrounding context.
							throw createSyntaxExceptionCarrier("unparseable value for field 'componentNames' in "
									+ context);
						}
					}).orElse(Stream.empty());
		}
	}

	StepExtractorApplicationRunComponentProcess(ParseSourcePosition position, JsonObject object, JsonUtil jsonUtil)
	{
		super(position, object, "run component process step", jsonUtil);
	}

	@Override
	public ApplicationRunComponentProcessStep extract()
	{
		ApplicationRunComponentProcessStep step =
				new ApplicationRunComponentProcessStep(position, getStepName(), getComponentName(), getProcessName());

		step.setAnchor(getAnchor());
		step.setByResourceTag(getByResourceTag());
		step.setByChangedComponent(getByChangedComponent());
		// These four setters run only when the value is present, so an absent field leaves the
		// step's own default in place.
		getMaxConcurrentProcesses().ifPresent(step::setMaxConcurrentProcesses);
		getFailFast().ifPresent(step::setFailFast);
		getIgnoreChildWarnings().ifPresent(step::setIgnoreChildWarnings);
		getRunOnFirstOnlineResourceOnly().ifPresent(step::setRunOnFirstOnlineResourceOnly);
		step.setPreconditionScript(getPreconditionScript());
		findProperties().forEach(step::addProperty);

		return step;
	}

	@Override
	protected StepName getStepName()
	{
		// Name, component and process name all come from the child whose type is componentProcess,
		// not from the top-level object.
		return parse(StepName::new, mustFindString(new JsonKey("name"),
				new JsonPath("$.children[?(@.type == 'componentProcess')]")));
	}

	protected ComponentName getComponentName()
	{
		return parse(ComponentName::new, mustFindString(new JsonKey("componentName"),
				new JsonPath("$.children[?(@.type == 'componentProcess')]")));
	}

	protected ProcessName getProcessName()
	{
		return parse(ProcessName::new, mustFindString(new JsonKey("componentProcessName"),
				new JsonPath("$.children[?(@.type == 'componentProcess')]")));
	}

	@Override
	protected Stream<Property> findProperties()
	{
		Optional<JsonObject> properties = findJsonObject(new JsonKey("properties"),
				new JsonPath("$.children[?(@.type == 'componentProcess')]"));

		if (!properties.isPresent())
			return Stream.empty();

		// Each key/value entry of the properties object becomes one Property through
		// extractProperty. A missing object gives no properties.
		return properties.get().entrySet().stream().map(this::extractProperty);
	}

	protected abstract Optional<ChangedComponentResourceListSelection> getByChangedComponent();
}
