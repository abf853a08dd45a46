/*
 * Keeps the target name fixed at construction. Unlike StepActionFinish, renaming the target step
 * later does not change this action's target.
 */
package ucd.pacc.model;

import java.util.Objects;

/** An action that starts the step with the given name. */
public class StepActionStart implements StepAction {
	private final StepName target;

	public StepActionStart(StepName target) {
		this.target = Objects.requireNonNull(target);
	}

	@Override
	public StepName getTarget() {
		return target;
	}
}
