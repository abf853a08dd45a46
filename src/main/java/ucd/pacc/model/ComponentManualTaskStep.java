/*
 * A manual task that differs from the other manual tasks only in its keywords: componentManualTask
 * in the server's JSON and component-manual-task in PAC.
 */
package ucd.pacc.model;

/** Data about a manual task in a component process.
 */
public class ComponentManualTaskStep extends AbstractManualTaskStep {
	public ComponentManualTaskStep(ParseSourcePosition position, StepName stepName) {
		super(position, stepName);
	}

	@Override
	public String getJsonKeyword() {
		return "componentManualTask";
	}

	@Override
	public String getPacStepKeyword() {
		return "component-manual-task";
	}
}
