/*
 * An action-group step that carries one warning, fixed at construction, and reports
 * add-process-warning as its PAC keyword.
 */
package ucd.pacc.model;

import java.util.Objects;

/** Data about an add-process-warning step. */
public class AddProcessWarningStep extends ActionGroupStep {
	private final Warning warning;

	public AddProcessWarningStep(ParseSourcePosition position, StepName name, Warning warning) {
		super(position, name);
		// A null warning throws NullPointerException, so getWarning never returns null.
		this.warning = Objects.requireNonNull(warning);
	}

	public Warning getWarning() {
		return warning;
	}

	@Override
	public String getPacStepKeyword() {
		return "add-process-warning";
	}
}
