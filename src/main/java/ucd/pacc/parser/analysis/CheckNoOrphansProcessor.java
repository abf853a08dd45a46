package ucd.pacc.parser.analysis;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import ucd.pacc.model.FinishStep;
import ucd.pacc.model.StartStep;
import ucd.pacc.model.Step;
import ucd.pacc.model.StepAction;
import ucd.pacc.model.StepActionFinish;
import ucd.pacc.model.StepGraph;
import ucd.pacc.model.StepName;
import ucd.pacc.parser.OrphanStepException;
import ucd.pacc.parser.ParseException;
import ucd.pacc.util.StepGraphProcessor;

/**
 * Processes the step graph to detect whether there are any orphan steps that could never be reached.
 * <p>
 * Orphan steps are steps that are not the target of any action of the steps in the graph.
 */
public class CheckNoOrphansProcessor extends StepGraphProcessor<CheckNoOrphansProcessor> {
    /**
     * Every step name that any collected step's non-finish action points at.
     */
    private final Set<StepName> targets = new HashSet<StepName>();

    @Override
    protected CheckNoOrphansProcessor createNestedInstance() {
        return new CheckNoOrphansProcessor();
    }

    @Override
    protected void processStep(Step step) throws ParseException {
        collectTargets(step);
    }

    @Override
    protected void processStepGraphEnd(StepGraph graph) throws ParseException {
        // This runs after all steps are collected, so a step reached only by a later step still
        // passes. A step whose only incoming action is its own also passes.
        for (Step step : graph.getSteps()) {
            StepName name = step.getName();

            // The starting step and the finish step are exempt from this check.

            if (!(step instanceof StartStep) && !(step instanceof FinishStep)) {
                // Only the first orphan found, in getSteps order, is reported.
                if (!targets.contains(name)) {
                    throw new OrphanStepException(
                            Optional.of(step.getPosition()),
                            "step can never start: step=" + name.quote());
                }
            }
        }
    }

    protected void collectTargets(Step step) throws ParseException {
        // Finish actions are skipped, so they never count as reaching a step.
        step
                .getActionStream()

                .filter(action -> !(action instanceof StepActionFinish))

                .map(StepAction::getTarget)

                .forEach(targets::add);
    }
}
