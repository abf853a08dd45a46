/*
 * Finds cycles among start actions with a depth-first search that runs once the whole graph has
 * been walked. The path set holds the steps on the current chain, and the done set holds the steps
 * already proven free of cycles. A step met again while it is still on the path closes a cycle and
 * is reported. Each nested graph is searched by its own instance.
 */
package ucd.pacc.parser.analysis;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ucd.pacc.model.Step;
import ucd.pacc.model.StepActionStart;
import ucd.pacc.model.StepGraph;
import ucd.pacc.parser.ParseException;
import ucd.pacc.parser.SyntaxException;
import ucd.pacc.util.StepGraphProcessor;

/**
 * Processes the step graph to detect whether a step can start itself again, through its own start
 * actions or those of the steps they start.
 * <p>
 * It relies on the step-by-name map, so it runs after PopulateStepByNameMapProcessor.
 */
public class CheckNoCyclesProcessor extends StepGraphProcessor<CheckNoCyclesProcessor> {

    /**
     * Steps whose successors are all known to be free of cycles.
     */
    private final Set<Step> done = new HashSet<Step>();

    /**
     * Steps on the current search path.
     */
    private final Set<Step> path = new HashSet<Step>();

    @Override
    protected CheckNoCyclesProcessor createNestedInstance() {
        // A fresh instance keeps the path and done sets of a nested graph apart from those of its
        // parent.
        return new CheckNoCyclesProcessor();
    }

    @Override
    protected void processStep(Step step) {
        // The search runs over the whole graph at its end.
    }

    @Override
    protected void processStepGraphEnd(StepGraph graph) throws ParseException {
        // Searching from the steps in getSteps order, the start step first, the step reported is
        // the first step of the cycle that the search reaches.
        for (Step step : graph.getSteps()) {
            search(graph, step);
        }
    }

    private void search(StepGraph graph, Step step) throws ParseException {
        if (done.contains(step)) {
            return;
        }
        // For example, if A starts B and B starts A, the search adds A, then B, then meets A again
        // while A is still on the path, so A is reported. A step that starts itself is caught on
        // the first step down.
        if (!path.add(step)) {
            throw new SyntaxException(
                    Optional.of(step.getPosition()),
                    "step is part of a cycle: step=" + step.getName().quote());
        }
        // Finish actions end the process, so only start actions can lead back. Targets missing
        // from the graph are left to CheckMissingActionTargetProcessor.
        List<Step> targets = step
                .getActionStream()
                .filter(action -> action instanceof StepActionStart)
                .map(action -> graph.getStepByName(action.getTarget()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        // Recursion follows every start target before this step leaves the path.
        for (Step target : targets) {
            search(graph, target);
        }
        // The step leaves the path only after all its targets are finished, so a step reached
        // again through another branch, as in a diamond A to B and C and both to D, is not
        // mistaken for a cycle.
        path.remove(step);
        // Marking the step done means later searches return at once, so each step's actions are
        // followed only once across the whole graph.
        done.add(step);
    }
}
