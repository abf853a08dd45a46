/*
 * Carries only the position, name and process handled by AppProcessStep, and supplies the step's
 * PAC keyword.
 */
package ucd.pacc.model;

/** Data about an application step that runs a generic process for each resource the deployment
 * touched.
 */
public class RunGenericProcessForEachAffectedResourceStep extends AppProcessStep {
	public RunGenericProcessForEachAffectedResourceStep(ParseSourcePosition position, StepName stepName, ProcessName process) {
		super(position, stepName, process);
	}

	@Override
	public String getPacStepKeyword() {
		return "run-generic-process-for-each-affected-resource";
	}
}
