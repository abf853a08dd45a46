/*
 * Gives a step a single action store held in an ActionList, so adding actions and reading them, as
 * a list or as a stream, all go through that one object.
 */
package ucd.pacc.model;

import java.util.List;
import java.util.stream.Stream;

/** A step with one plain list of actions, taken whatever way the step ends. */
public abstract class ActionStep extends Step implements ActionContainer {
	private final ActionList actions = new ActionList();

	protected ActionStep(ParseSourcePosition position, StepName name) {
		super(position, name);
	}

	@Override
	public void addAction(StepAction action) {
		actions.addAction(action);
	}

	@Override
	public List<StepAction> getActions() {
		return actions.getActions();
	}

	@Override
	public Stream<StepAction> getActionStream() {
		// Each call streams the current read-only view, so actions added since the last call are
		// included.
		return getActions().stream();
	}
}
