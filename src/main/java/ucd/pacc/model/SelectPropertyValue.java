/*
 * Holds a string value whose label can be set after construction.
 */
package ucd.pacc.model;

import java.util.Optional;

/** One value a select or multi-select property may take, with an optional label. Equal by value
 * alone: the label takes no part in equals and hashCode.
 */
public final class SelectPropertyValue extends AbstractStringish {
	private Optional<PropertyLabel> label = Optional.empty();

	public SelectPropertyValue(String value) {
		super(value);
	}

	public Optional<PropertyLabel> getLabel() {
		return label;
	}

	/**
	 * Two values that differ only in label are equal, so a set keeps whichever was added first.
	 */
	public void setLabel(Optional<PropertyLabel> label) {
		this.label = label;
	}
}
