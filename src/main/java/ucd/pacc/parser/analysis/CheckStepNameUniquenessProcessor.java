/*
 * Rejects a graph in which two steps share a name. One seen set spans every step of the graph
 * walk, and the first repeated name stops the walk with its step position. The name map and
 * lookups by name depend on this check.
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
 * Processes the step graph to detect whether two steps share a name. Each nested graph is checked on
 * its own.
 */
public class CheckStepNameUniquenessProcessor extends StepGraphProcessor<CheckStepNameUniquenessProcessor> {

    /**
     * Holds the names of every step walked so far in this graph.
     */
    private final Set<StepName> seen = new HashSet<StepName>();

    @Override
    protected CheckStepNameUniquenessProcessor createNestedInstance() {
        // A nested graph starts with an empty seen set, so a name may recur between a parent graph
        // and its nested graph.
        return new CheckStepNameUniquenessProcessor();
    }

    @Override
    protected void processStep(Step step) throws ParseException {
        // The start and finish steps take part like any other step. The second step with a name
        // already seen is the one reported.
        StepName name = step.getName();
        // Names are compared by StepName equality; the first step keeps the name and the later one
        // is reported.
        if (!seen.add(name)) {
            throw new SyntaxException(
                    Optional.of(step.getPosition()),
                    "duplicate step name: step=" + name.quote());
        }
    }
}
