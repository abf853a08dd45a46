/*
 * A manual task that differs from the other manual tasks only in its keywords:
 * applicationManualTask in the server's JSON and application-manual-task in PAC.
 */
package ucd.pacc.model;

/** Data about a manual task in an application process.
 */
public class ApplicationManualTaskStep extends AbstractManualTaskStep {
	public ApplicationManualTaskStep(ParseSourcePosition position, StepName stepName) {
		super(position, stepName);
	}

	@Override
	public String getJsonKeyword() {
		return "applicationManualTask";
	}

	@Override
	public String getPacStepKeyword() {
		return "application-manual-task";
	}
}
