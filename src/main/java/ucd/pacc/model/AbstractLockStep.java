/*
 * Adds to action-group steps the one lock expression they act on, fixed at construction and never
 * null.
 */
package ucd.pacc.model;

import java.util.Objects;

/** Base of the steps that acquire or release a named lock. */
public abstract class AbstractLockStep extends ActionGroupStep {
	private final LockExpression lock;

	protected AbstractLockStep(ParseSourcePosition position, StepName name, LockExpression lock) {
		super(position, name);
		this.lock = Objects.requireNonNull(lock);
	}

	public LockExpression getLock() {
		return lock;
	}
}
