/*
 * Gives a release-lock step its keyword; the step position, name and lock expression are passed up
 * to AbstractLockStep.
 */
package ucd.pacc.model;

/** Data about a release-lock step. */
public class ReleaseLockStep extends AbstractLockStep {
	public ReleaseLockStep(ParseSourcePosition position, StepName name, LockExpression lock) {
		super(position, name, lock);
	}

	@Override
	public String getPacStepKeyword() {
		return "release-lock";
	}
}
