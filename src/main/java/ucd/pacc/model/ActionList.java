/*
 * Keeps step actions in the order they were added and refuses null; callers only ever get a
 * read-only view, and step classes delegate their action storage to it.
 */
package ucd.pacc.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A plain ordered list of step actions; the base of the action containers that are not steps. */
public class ActionList implements ActionContainer {
	private final List<StepAction> actions = new ArrayList<>();

	@Override
	public void addAction(StepAction action) {
		// requireNonNull throws NullPointerException on a null action, so the list never holds
		// null.
		actions.add(Objects.requireNonNull(action));
	}

	@Override
	public List<StepAction> getActions() {
		// A live view: actions added later show through it, but callers cannot change the list.
		return Collections.unmodifiableList(actions);
	}
}
