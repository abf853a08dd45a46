/*
 * Adds a growing list of default values, kept separate from the allowed values held by
 * MultiValuedPropertyDefinitionOptions; getDefaultValues returns that list itself, not a copy.
 */
package ucd.pacc.model;

import java.util.ArrayList;
import java.util.List;

/** Options of a multi-select property definition: allowed values and any number of defaults.
 */
public class MultiSelectPropertyDefinitionOptions extends MultiValuedPropertyDefinitionOptions {
	private final List<SelectPropertyValue> defaultValues = new ArrayList<>();

	public void addDefaultValue(SelectPropertyValue defaultValue) {
		defaultValues.add(defaultValue);
	}

	public List<SelectPropertyValue> getDefaultValues() {
		return defaultValues;
	}
}
