/*
 * Start steps are always named "start" and placed at the graph's default position.
 */
package ucd.pacc.model;

/** The step a graph starts from; its actions are the graph's first steps. StepGraph makes it. */
public class StartStep extends ActionStep {
	StartStep() {
		super(StepGraph.DEFAULT_POSITION, new StepName("start"));
	}

	@Override
	public String getPacStepKeyword() {
		return "start";
	}
}
