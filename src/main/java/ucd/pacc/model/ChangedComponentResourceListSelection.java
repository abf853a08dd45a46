/*
 * Pairs a selection mode, fixed at construction, with a growing list of component names; neither
 * is checked for null.
 */
package ucd.pacc.model;

import java.util.ArrayList;
import java.util.List;

/** Chooses resources by the listed components that changed, kept in the order they were added.
 */
public class ChangedComponentResourceListSelection {
	private final ChangedComponentResourceSelectionMode mode;
	private final List<ComponentName> components = new ArrayList<>();

	public ChangedComponentResourceListSelection(ChangedComponentResourceSelectionMode mode) {
		this.mode = mode;
	}

	public ChangedComponentResourceSelectionMode getMode() {
		return mode;
	}

	public void addComponent(ComponentName component) {
		components.add(component);
	}

	public List<ComponentName> getComponents() {
		// Returns the list itself, not a copy, so changes made through it alter this selection.
		return components;
	}
}
