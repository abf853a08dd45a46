/*
 * Rejects a graph in which two steps share an anchor. One seen set spans every step of the graph
 * walk, and the first repeated anchor stops the walk with its step position.
 * PopulateStepByAnchorMapProcessor can rely on unique anchors only once this check has passed.
 */
package ucd.pacc.parser.analysis;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import ucd.pacc.model.Step;
import ucd.pacc.model.StepName;
import ucd.pacc.parser.ParseException;
import ucd.pacc.parser.SyntaxException;
import ucd.pacc.util.StepGraphProcessor;

/**
 * Processes the step graph to detect whether two steps share a anchor. Each nested graph is checked on
 * its own.
 */
public class CheckStepAnchorUniquenessProcessor extends StepGraphProcessor<CheckStepAnchorUniquenessProcessor> {

    /**
     * Holds the anchors of every step walked so far in this graph.
     */
    private final Set<StepName> seen = new HashSet<StepName>();

    @Override
    protected CheckStepAnchorUniquenessProcessor createNestedInstance() {
        // A nested graph gets an empty seen set, so an anchor reused inside a nested graph does
        // not clash with its parent.
        return new CheckStepAnchorUniquenessProcessor();
    }

    @Override
    protected void processStep(Step step) throws ParseException {
        // The start and finish steps take part like any other step. The second step with a anchor
        // already seen is the one reported.
        StepName anchor = step.getAnchor();
        // With steps P and Q both anchored at n1, P adds n1 and Q fails, so Q is named.
        if (!seen.add(anchor)) {
            throw new SyntaxException(
                    Optional.of(step.getPosition()),
                    "duplicate step anchor: step=" + step.getName().quote() + ", anchor=" + anchor.quote());
        }
    }
}
