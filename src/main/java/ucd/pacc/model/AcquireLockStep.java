/*
 * The concrete step that acquires the lock it is given.
 */
package ucd.pacc.model;

/** Data about an acquire-lock step. */
public class AcquireLockStep extends AbstractLockStep {
	public AcquireLockStep(ParseSourcePosition position, StepName name, LockExpression lock) {
		super(position, name, lock);
	}

	@Override
	public String getPacStepKeyword() {
		// The step type keyword for this step.
		return "acquire-lock";
	}
}
