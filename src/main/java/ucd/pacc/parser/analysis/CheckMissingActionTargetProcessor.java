/*
 * Records each step's non-finish actions as steps are visited, then, at the end of the graph,
 * looks up every recorded target in that graph and throws NoSuchStepException for a target that is
 * absent. Because checking waits for the end of the graph, an action may name a step that is
 * declared after it.
 */
package ucd.pacc.parser.analysis;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.Step;
import ucd.pacc.model.StepAction;
import ucd.pacc.model.StepActionFinish;
import ucd.pacc.model.StepGraph;
import ucd.pacc.model.StepName;
import ucd.pacc.parser.NoSuchStepException;
import ucd.pacc.parser.ParseException;
import ucd.pacc.util.StepGraphProcessor;

/**
 * Processes the step graph to detect whether there are any actions that reference a step not in this activity.
 */
public class CheckMissingActionTargetProcessor extends StepGraphProcessor<CheckMissingActionTargetProcessor> {

    /**
     * Tuples compare by target alone, so several actions aimed at one step collapse into the tuple
     * added first, and that tuple's position is the one reported.
     */
    private final Set<StepActionTuple> stepActionTuples = new HashSet<StepActionTuple>();

    @Override
    protected CheckMissingActionTargetProcessor createNestedInstance() {
        return new CheckMissingActionTargetProcessor();
    }

    @Override
    protected void processStep(Step step) throws ParseException {
        collectActions(step);
    }

    @Override
    protected void processStepGraphEnd(StepGraph graph) throws ParseException {
        // HashSet iteration order is unspecified, so when several targets are missing, which one
        // gets reported is not fixed.
        for (StepActionTuple tuple : stepActionTuples) {
            StepName target = tuple.getTarget();

            if (!graph.getStepByName(target).isPresent()) {
                throw new NoSuchStepException(
                        Optional.of(tuple.getPosition()),
                        "missing target step: step=" + target.quote(), target);
            }
        }
    }

    protected void collectActions(Step step) throws ParseException {
        // Finish actions are dropped before wrapping, so only actions that lead to another step
        // are checked.
        step
                .getActionStream()

                .filter(action -> !(action instanceof StepActionFinish))

                .map(action -> new StepActionTuple(

                        step,

                        action))

                .forEach(stepActionTuples::add);
    }

    private static class StepActionTuple {

        final Step owner;
        final StepAction action;

        StepActionTuple(Step owner, StepAction action) {
            this.owner = Objects.requireNonNull(owner);
            this.action = Objects.requireNonNull(action);
        }

        StepName getTarget() {
            return action.getTarget();
        }

        ParseSourcePosition getPosition() {
            // Falls back to the owning step's position when the action has none, so the error
            // still carries a location.
            return action.getPosition().orElse(owner.getPosition());
        }

        // These StepActionTuples are in a HashSet so we need to override these two methods.

        @Override
        public boolean equals(Object obj) {
            // Owner and action identity are ignored, which keeps equality consistent with
            // hashCode.
            if (obj instanceof StepActionTuple) {
                StepActionTuple rhs = (StepActionTuple) obj;
                return getTarget().equals(rhs.getTarget());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return getTarget().hashCode();
        }
    }
}
