/*
 * A run-process step whose only behaviour of its own is its PAC keyword; the process name is
 * passed up to AbstractRunProcessStep.
 */
package ucd.pacc.model;

/** Data about a component-run-component-process step: a component process run from another. */
public class ComponentRunComponentProcessStep extends AbstractRunProcessStep {
	public ComponentRunComponentProcessStep(ParseSourcePosition position, StepName name, ProcessName process) {
		super(position, name, process);
	}

	@Override
	public String getPacStepKeyword() {
		return "component-run-component-process";
	}
}
