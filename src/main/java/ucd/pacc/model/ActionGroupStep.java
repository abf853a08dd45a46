/*
 * Gives a step an action group that is never null and takes its actions from it. The setter
 * rejects null, and the action stream is always read from the current group.
 */
package ucd.pacc.model;

import java.util.Objects;
import java.util.stream.Stream;

/** A step whose actions depend on how it ends: on success, on failure, or on completion. */
public abstract class ActionGroupStep extends Step {
	/**
	 * Starts empty rather than null, so edges can be added to a step that was built without one.
	 */
	private ActionGroup actionGroup = new ActionGroup();

	protected ActionGroupStep(ParseSourcePosition position, StepName name) {
		super(position, name);
	}

	public ActionGroup getActionGroup() {
		return actionGroup;
	}

	public void setActionGroup(ActionGroup actionGroup) {
		// Replacing the group drops every action held by the previous one.
		this.actionGroup = Objects.requireNonNull(actionGroup);
	}

	@Override
	public Stream<StepAction> getActionStream() {
		// Reads the current group on each call, so actions added after a replacement are included.
		return actionGroup.getActionStream();
	}
}
