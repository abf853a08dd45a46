/*
 * Lets a step expose and replace its nested step graph.
 */
package ucd.pacc.model;

/** A step that holds a nested step graph. */
public interface StepGraphContainer {
	StepGraph getGraph();

	void setGraph(StepGraph graph);
}
