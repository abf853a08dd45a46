/*
 * A single-component step that is placed in the server's JSON inside a configurationDiff special
 * activity; as an AppComponentStep, it reports that the component name is required.
 */
package ucd.pacc.model;

/** Data about an application step that applies a component's configuration changes.
 */
public class ApplyConfigurationStep extends AppComponentStep implements JsonSpecialActivityStep {
	public ApplyConfigurationStep(ParseSourcePosition position, StepName stepName, ComponentName component, ProcessName process) {
		super(position, stepName, component, process);
	}

	@Override
	public String getJsonSpecialActivityKeyword() {
		return "configurationDiff";
	}

	@Override
	public String getPacStepKeyword() {
		return "apply-configuration";
	}
}
