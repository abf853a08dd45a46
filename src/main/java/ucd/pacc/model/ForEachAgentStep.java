/*
 * A for-each step whose agent-concurrency methods are other names for the iteration limit in
 * AbstractForEachStep, so both pairs read and write one value.
 */
package ucd.pacc.model;

/** Data about a for-each-agent step. */
public class ForEachAgentStep extends AbstractForEachStep {
	public ForEachAgentStep(ParseSourcePosition position, StepName name) {
		super(position, name);
	}

	/**
	 * Reads and writes the same limit as getMaxConcurrentIterations, so a value set through either
	 * name is seen through both.
	 */
	public Concurrency getMaxConcurrentAgents() {
		return getMaxConcurrentIterations();
	}

	public void setMaxConcurrentAgents(Concurrency maxConcurrentAgents) {
		setMaxConcurrentIterations(maxConcurrentAgents);
	}

	@Override
	public String getPacStepKeyword() {
		return "for-each-agent";
	}
}
