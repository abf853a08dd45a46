/*
 * Adds only a boolean default, read and written through a plain getter and setter, to the common
 * options inherited from PropertyDefinitionOptions.
 */
package ucd.pacc.model;

/** Options of a checkbox property definition; its default is a plain boolean, false unless set.
 */
public class CheckboxPropertyDefinitionOptions extends PropertyDefinitionOptions {
	private boolean defaultValue;

	public boolean getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}
}
