/*
 * A package-private constructor keeps creation inside this package; the step sits at
 * StepGraph.DEFAULT_POSITION and reports finish as its PAC keyword.
 */
package ucd.pacc.model;

import java.util.stream.Stream;

/** The step a graph ends at. StepGraph makes it; it has no actions. */
public class FinishStep extends Step {
	/**
	 * Named "finish" until a parser gives it the name from its source.
	 */
	FinishStep() {
		super(StepGraph.DEFAULT_POSITION, new StepName("finish"));
	}

	@Override
	public Stream<StepAction> getActionStream() {
		// No action ever runs from this step, so every call returns a new empty stream.
		return Stream.empty();
	}

	@Override
	public String getPacStepKeyword() {
		return "finish";
	}
}
