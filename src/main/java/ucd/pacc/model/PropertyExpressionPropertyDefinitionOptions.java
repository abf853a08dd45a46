/*
 * Adds to the common options an optional default held as a property expression; it starts empty,
 * and the setter stores the Optional as given.
 */
package ucd.pacc.model;

import java.util.Optional;

/** Options of the property definition types whose default is a property expression.
 */
public abstract class PropertyExpressionPropertyDefinitionOptions extends PropertyDefinitionOptions {
	private Optional<PropertyExpression> defaultValue = Optional.empty();

	public Optional<PropertyExpression> getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Optional<PropertyExpression> defaultValue) {
		this.defaultValue = defaultValue;
	}
}
