/*
 * Models the run-per-version step of one component. It reports "allVersionsIterator" as its JSON
 * special activity, and it inherits the flag accessors RunOnFirstOnlineResourceOnlyStep requires.
 */
package ucd.pacc.model;

/** Data about an application step that runs a component process once for each version.
 */
public class RunProcessForEachVersionStep extends AppComponentStep implements JsonSpecialActivityStep, RunOnFirstOnlineResourceOnlyStep {
	public RunProcessForEachVersionStep(ParseSourcePosition position, StepName stepName, ComponentName component, ProcessName process) {
		super(position, stepName, component, process);
	}

	@Override
	public String getJsonSpecialActivityKeyword() {
		return "allVersionsIterator";
	}

	@Override
	public String getPacStepKeyword() {
		return "run-process-for-each-version";
	}
}
