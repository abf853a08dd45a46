/*
 * A template for walking step graphs. Subclasses supply processStep and createNestedInstance and
 * override whichever other hooks they need, while process calls them in a fixed order. A container
 * step recurses through a fresh processor of type T, and the parent collects that processor's
 * results in processStepGraphContainerEnd. The executed flag is set only on the top-level instance
 * after a complete walk, which lets subclasses use checkExecuted to refuse to hand out results
 * early.
 */
package ucd.pacc.util;

import ucd.pacc.model.Step;
import ucd.pacc.model.StepGraph;
import ucd.pacc.model.StepGraphContainer;
import ucd.pacc.parser.ParseException;

/**
 * Walks a StepGraph in step order, calling hooks at the graph's start and end and at each step,
 * and walks the graph of each StepGraphContainer step with a nested instance.
 *
 * @param <T> the type of the nested instances handed to processStepGraphContainerEnd
 */
public abstract class StepGraphProcessor<T extends StepGraphProcessor<T>> {

    /**
     * Stays false when a hook throws, because it is assigned only after the walk. It is never
     * reset, so a second call to process leaves it true.
     */
    private boolean executed;

    /**
     * Walks the graph: processStepGraphStart, then for each step of getSteps() (start and finish
     * steps included) processStepStart, processStep, processStepAsStepGraphContainer if the step is
     * a container, and processStepEnd, then processStepGraphEnd. Only then does this instance count
     * as executed.
     */
    public void process(StepGraph graph) throws ParseException {
        traverse(graph);
        executed = true;
    }

    /**
     * The walk without the executed mark, so a nested instance is still unexecuted when its
     * container's processStepGraphContainerEnd reads it.
     */
    private void traverse(StepGraph graph) throws ParseException {
        processStepGraphStart(graph);
        // Steps come in the order getSteps() yields them, and all hooks for one step finish before
        // the next step starts.
        for (Step step : graph.getSteps()) {
            processStepStart(step);
            processStep(step);
            // Before processStepEnd, so the container's callbacks still see the current step's state.
            if (step instanceof StepGraphContainer) {
                processStepAsStepGraphContainer((StepGraphContainer) step);
            }
            processStepEnd(step);
        }
        processStepGraphEnd(graph);
    }

    /**
     * Creates the instance that walks a container step's graph.
     */
    protected abstract T createNestedInstance();

    protected abstract void processStep(Step step) throws ParseException;

    protected void processStepGraphStart(StepGraph graph) throws ParseException {
    }

    protected void processStepGraphEnd(StepGraph graph) throws ParseException {
    }

    protected void processStepStart(Step step) throws ParseException {
    }

    protected void processStepEnd(Step step) throws ParseException {
    }

    /**
     * By default walks the container's graph with a new nested instance, then hands that instance to
     * processStepGraphContainerEnd. Override with an empty body to leave nested graphs alone.
     */
    protected void processStepAsStepGraphContainer(StepGraphContainer container) throws ParseException {
        T nested = createNestedInstance();
        // Viewed through the base type because the private traverse cannot be reached through the
        // type variable T, only through the declaring class.
        StepGraphProcessor<T> walker = nested;
        walker.traverse(container.getGraph());
        // Runs after the whole nested graph has been walked, so the parent sees the nested
        // instance's final state; the container's processStepEnd comes after this.
        processStepGraphContainerEnd(nested, container);
    }

    protected void processStepGraphContainerEnd(T nested, StepGraphContainer container) throws ParseException {
    }

    /**
     * Throws IllegalStateException unless process() has run to its end on this instance.
     */
    protected void checkExecuted() {
        if (!executed) {
            throw new IllegalStateException("processor has not been executed");
        }
    }
}
