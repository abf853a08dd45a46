/*
 * Points at the finish step object rather than at a fixed name, so the target follows any rename.
 */
package ucd.pacc.model;

import java.util.Objects;

/** An action that goes to the graph's finish step. */
public class StepActionFinish implements StepAction {
	private final FinishStep finishStep;

	public StepActionFinish(FinishStep finishStep) {
		this.finishStep = Objects.requireNonNull(finishStep);
	}

	/**
	 * The finish step's name at the time of asking, since the finish step may be renamed after
	 * this action is made.
	 */
	@Override
	public StepName getTarget() {
		return finishStep.getName();
	}
}
