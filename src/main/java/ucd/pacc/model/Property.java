/*
 * Holds a name and a value expression, both required and fixed at construction; a null for either
 * throws NullPointerException, so the getters never return null.
 */
package ucd.pacc.model;

import java.util.Objects;

/** A property given to a step: a name and the expression of its value. */
public class Property {
	private final PropertyName name;
	private final PropertyExpression expression;

	public Property(PropertyName name, PropertyExpression expression) {
		this.name = Objects.requireNonNull(name);
		this.expression = Objects.requireNonNull(expression);
	}

	public PropertyName getName() {
		return name;
	}

	public PropertyExpression getExpression() {
		return expression;
	}
}
