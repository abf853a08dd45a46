/*
 * Adds a growing list of allowed values to the common options; getValues returns the list itself,
 * so changes made through it alter these options.
 */
package ucd.pacc.model;

import java.util.ArrayList;
import java.util.List;

/** Options of the property definition types that offer a list of allowed values, kept in the order
 * they were added.
 */
public abstract class MultiValuedPropertyDefinitionOptions extends PropertyDefinitionOptions {
	private final List<SelectPropertyValue> values = new ArrayList<>();

	public void addValue(SelectPropertyValue value) {
		values.add(value);
	}

	public List<SelectPropertyValue> getValues() {
		return values;
	}
}
