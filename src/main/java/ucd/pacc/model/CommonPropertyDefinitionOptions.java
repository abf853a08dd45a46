/*
 * Holds the options shared by every property definition type as one mutable bundle;
 * PropertyDefinitionOptions keeps one instance and forwards its own getters and setters to it.
 */
package ucd.pacc.model;

import java.util.Optional;

/** The options every property definition type shares: label, description, pattern, required.
 */
public class CommonPropertyDefinitionOptions {
	/**
	 * Each Optional starts empty, meaning the option was not given; the setters store the Optional
	 * they receive as is.
	 */
	private Optional<PropertyLabel> label = Optional.empty();
	private Optional<PropertyDescription> description = Optional.empty();
	private Optional<PropertyPattern> pattern = Optional.empty();
	/**
	 * False until set, because Java starts boolean fields at false.
	 */
	private boolean required;

	public Optional<PropertyLabel> getLabel() {
		return label;
	}

	public void setLabel(Optional<PropertyLabel> label) {
		this.label = label;
	}

	public Optional<PropertyDescription> getDescription() {
		return description;
	}

	public void setDescription(Optional<PropertyDescription> description) {
		this.description = description;
	}

	public Optional<PropertyPattern> getPattern() {
		return pattern;
	}

	public void setPattern(Optional<PropertyPattern> pattern) {
		this.pattern = pattern;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
}
