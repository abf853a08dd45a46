/*
 * Names a target step by StepName; the position is optional and empty unless overridden.
 */
package ucd.pacc.model;

import java.util.Optional;

/** What a step does next: start a step, or go to the finish step. */
public interface StepAction {
	StepName getTarget();

	/**
	 * Actions built here carry no position of their own, so callers fall back to the owning
	 * step's position.
	 */
	default Optional<ParseSourcePosition> getPosition() {
		return Optional.empty();
	}
}
