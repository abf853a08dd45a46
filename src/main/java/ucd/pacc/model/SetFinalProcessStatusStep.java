/*
 * Models the step that ends a process with a fixed final status, checked non-null at construction.
 */
package ucd.pacc.model;

import java.util.Objects;

/** Data about a set-final-process-status step. */
public class SetFinalProcessStatusStep extends ActionGroupStep {
	private final FinalStatus status;

	public SetFinalProcessStatusStep(ParseSourcePosition position, StepName name, FinalStatus status) {
		super(position, name);
		this.status = Objects.requireNonNull(status);
	}

	public FinalStatus getStatus() {
		return status;
	}

	@Override
	public String getPacStepKeyword() {
		return "set-final-process-status";
	}
}
