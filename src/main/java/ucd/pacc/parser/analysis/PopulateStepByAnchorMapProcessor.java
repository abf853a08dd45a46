/*
 * Gathers the steps of one graph into a map keyed by anchor while the graph is walked. It then
 * hands the finished map to the graph at the end of the walk.
 */
package ucd.pacc.parser.analysis;

import java.util.HashMap;
import java.util.Map;

import ucd.pacc.model.Step;
import ucd.pacc.model.StepGraph;
import ucd.pacc.model.StepName;
import ucd.pacc.util.StepGraphProcessor;

/**
 * Builds the map from each step's anchor to the step, start and finish steps included, and stores it on
 * the graph. Each nested graph gets its own map.
 */
public class PopulateStepByAnchorMapProcessor extends StepGraphProcessor<PopulateStepByAnchorMapProcessor> {

    /**
     * Filled during the walk and handed to the graph whole.
     */
    private final Map<StepName, Step> steps = new HashMap<StepName, Step>();

    @Override
    protected PopulateStepByAnchorMapProcessor createNestedInstance() {
        return new PopulateStepByAnchorMapProcessor();
    }

    @Override
    protected void processStep(Step step) {
        // HashMap.put replaces the earlier entry, so with a repeated anchor only the last step
        // stays reachable. CheckStepAnchorUniquenessProcessor is what rejects such a graph.
        steps.put(step.getAnchor(), step);
    }

    @Override
    protected void processStepGraphEnd(StepGraph graph) {
        // The map is set only after every step has been added, so the graph never sees a partial
        // map.
        graph.setStepByAnchorMap(steps);
    }
}
