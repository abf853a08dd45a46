/*
 * A for-each step whose tag-concurrency methods are other names for the iteration limit in
 * AbstractForEachStep, so both pairs read and write one value.
 */
package ucd.pacc.model;

/** Data about a for-each-resource-tag step. */
public class ForEachResourceTagStep extends AbstractForEachStep {
	public ForEachResourceTagStep(ParseSourcePosition position, StepName name) {
		super(position, name);
	}

	/**
	 * Reads and writes the same limit as getMaxConcurrentIterations, so a value set through either
	 * name is seen through both.
	 */
	public Concurrency getMaxConcurrentTags() {
		return getMaxConcurrentIterations();
	}

	public void setMaxConcurrentTags(Concurrency maxConcurrentTags) {
		setMaxConcurrentIterations(maxConcurrentTags);
	}

	@Override
	public String getPacStepKeyword() {
		return "for-each-resource-tag";
	}
}
