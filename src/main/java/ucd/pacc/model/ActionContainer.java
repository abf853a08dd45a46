/*
 * Lets code add and read ordered step actions without knowing what holds them.
 */
package ucd.pacc.model;

import java.util.List;

/** Something that holds an ordered list of step actions. */
public interface ActionContainer {
	void addAction(StepAction action);

	List<StepAction> getActions();
}
