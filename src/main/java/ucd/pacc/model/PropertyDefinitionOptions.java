/*
 * Places the common options behind every type-specific options class. It holds one
 * CommonPropertyDefinitionOptions instance, which both the forwarding getters and setters and
 * getCommonOptions reach. A call to setCommonOptions changes what the forwarding methods see from
 * then on.
 */
package ucd.pacc.model;

import java.util.Optional;

/** Base of the type-specific options of a property definition. The common options are one state,
 * reached either through the getters and setters here or as a whole through getCommonOptions.
 */
public abstract class PropertyDefinitionOptions {
	/**
	 * Never null: it starts as a fresh instance, and setCommonOptions substitutes a fresh one when
	 * given an empty Optional.
	 */
	private CommonPropertyDefinitionOptions commonOptions = new CommonPropertyDefinitionOptions();

	/** Always present. */
	public Optional<CommonPropertyDefinitionOptions> getCommonOptions() {
		// Returns the held instance itself, so changes made through it show in the forwarding
		// getters.
		return Optional.of(commonOptions);
	}

	/** An empty Optional resets the common options to their defaults. */
	public void setCommonOptions(Optional<CommonPropertyDefinitionOptions> commonOptions) {
		// A present instance is kept, not copied, so the caller and these options share it from
		// then on.
		this.commonOptions = commonOptions.orElseGet(CommonPropertyDefinitionOptions::new);
	}

	public Optional<PropertyLabel> getLabel() {
		return commonOptions.getLabel();
	}

	public void setLabel(Optional<PropertyLabel> label) {
		commonOptions.setLabel(label);
	}

	public Optional<PropertyDescription> getDescription() {
		return commonOptions.getDescription();
	}

	public void setDescription(Optional<PropertyDescription> description) {
		commonOptions.setDescription(description);
	}

	public Optional<PropertyPattern> getPattern() {
		return commonOptions.getPattern();
	}

	public void setPattern(Optional<PropertyPattern> pattern) {
		commonOptions.setPattern(pattern);
	}

	public boolean isRequired() {
		return commonOptions.isRequired();
	}

	public void setRequired(boolean required) {
		commonOptions.setRequired(required);
	}
}
