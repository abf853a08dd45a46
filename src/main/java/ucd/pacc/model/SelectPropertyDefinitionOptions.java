/*
 * Holds the select default on top of the allowed values kept by
 * MultiValuedPropertyDefinitionOptions; the default starts empty.
 */
package ucd.pacc.model;

import java.util.Optional;

/** Options of a select property definition: allowed values and at most one default.
 */
public class SelectPropertyDefinitionOptions extends MultiValuedPropertyDefinitionOptions {
	private Optional<SelectPropertyValue> defaultValue = Optional.empty();

	public Optional<SelectPropertyValue> getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Optional<SelectPropertyValue> defaultValue) {
		this.defaultValue = defaultValue;
	}
}
