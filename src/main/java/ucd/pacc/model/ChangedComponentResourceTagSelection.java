/*
 * Pairs a selection mode, fixed at construction, with an optional component tag that narrows the
 * changed components; the tag can be set later.
 */
package ucd.pacc.model;

import java.util.Optional;

/** Chooses resources by the changed components that carry a component tag.
 */
public class ChangedComponentResourceTagSelection {
	private final ChangedComponentResourceSelectionMode mode;
	/**
	 * Empty until set; the setter stores the Optional it is given as is.
	 */
	private Optional<ComponentTagName> byComponentTag = Optional.empty();

	public ChangedComponentResourceTagSelection(ChangedComponentResourceSelectionMode mode) {
		this.mode = mode;
	}

	public ChangedComponentResourceSelectionMode getMode() {
		return mode;
	}

	public Optional<ComponentTagName> getByComponentTag() {
		return byComponentTag;
	}

	public void setByComponentTag(Optional<ComponentTagName> byComponentTag) {
		this.byComponentTag = byComponentTag;
	}
}
