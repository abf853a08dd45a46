/*
 * An action step that adds only its PAC keyword, join; its actions are stored by ActionStep.
 */
package ucd.pacc.model;

/** A step that waits for the steps leading to it and then starts its actions. */
public class JoinStep extends ActionStep {
	public JoinStep(ParseSourcePosition position, StepName name) {
		super(position, name);
	}

	@Override
	public String getPacStepKeyword() {
		return "join";
	}
}
