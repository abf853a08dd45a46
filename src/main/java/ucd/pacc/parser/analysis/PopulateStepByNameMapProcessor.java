/*
 * Gathers the steps of one graph into a map keyed by step name while the graph is walked. It then
 * gives the graph that map at the end, for name lookups such as those in CheckNoCyclesProcessor.
 */
package ucd.pacc.parser.analysis;

import java.util.HashMap;
import java.util.Map;

import ucd.pacc.model.Step;
import ucd.pacc.model.StepGraph;
import ucd.pacc.model.StepName;
import ucd.pacc.util.StepGraphProcessor;

/**
 * Builds the map from each step's name to the step, start and finish steps included, and stores it on
 * the graph. Each nested graph gets its own map.
 */
public class PopulateStepByNameMapProcessor extends StepGraphProcessor<PopulateStepByNameMapProcessor> {

    /**
     * Filled during the walk and handed to the graph whole.
     */
    private final Map<StepName, Step> steps = new HashMap<StepName, Step>();

    @Override
    protected PopulateStepByNameMapProcessor createNestedInstance() {
        return new PopulateStepByNameMapProcessor();
    }

    @Override
    protected void processStep(Step step) {
        // A repeated name replaces the earlier step in the map. CheckStepNameUniquenessProcessor
        // is what rejects such graphs.
        steps.put(step.getName(), step);
    }

    @Override
    protected void processStepGraphEnd(StepGraph graph) {
        // The map is set only after the walk ends, so later processors see every step.
        graph.setStepByNameMap(steps);
    }
}
