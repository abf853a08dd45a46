/*
 * Extends the resource-running step with the one component whose process is run; the component is
 * set once in the constructor and never changes.
 */
package ucd.pacc.model;

/** Base class for application-process steps that run a process of one component.
 */
public abstract class AppComponentStep extends AppProcessResourceStep {
	private final ComponentName component;

	protected AppComponentStep(ParseSourcePosition position, StepName stepName, ComponentName component, ProcessName process) {
		super(position, stepName, process);
		this.component = component;
	}

	public ComponentName getComponent() {
		return component;
	}

	/**
	 * For the subclasses that are JsonSpecialActivitySteps: true, as a single-component step
	 * always has its component to name.
	 */
	public boolean isComponentRequired() {
		return true;
	}
}
