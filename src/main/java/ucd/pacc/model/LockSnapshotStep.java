/*
 * Describes a lock-snapshot step by the snapshot and application it names, each held as a property
 * expression. It renders the step with its keyword for display.
 */
package ucd.pacc.model;

import java.util.Objects;

/** Data about a lock-snapshot step.
 */
public class LockSnapshotStep extends ActionGroupStep {
	private PropertyExpression snapshot;
	private PropertyExpression application;
	
	public LockSnapshotStep(ParseSourcePosition position, StepName stepName, PropertyExpression snapshot, PropertyExpression application) {
		super(position, stepName);
		// A null snapshot or application makes the constructor throw NullPointerException with a
		// message naming the argument. toString calls quote on both.
		this.snapshot = Objects.requireNonNull(snapshot, "snapshot cannot be null");
		this.application = Objects.requireNonNull(application, "application cannot be null");
	}
	
	public PropertyExpression getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(PropertyExpression snapshot) {
		this.snapshot = snapshot;
	}

	public PropertyExpression getApplication() {
		return application;
	}

	public void setApplication(PropertyExpression application) {
		this.application = application;
	}

	@Override
	public String getPacStepKeyword() {
		return "lock-snapshot";
	}

	@Override
	public String toString() {
		return "{" + getPacStepKeyword() + " " + getName().quote() + 
				" snapshot=" + getSnapshot().quote() + " application=" + getApplication().quote() +
				"}";
	}
}
