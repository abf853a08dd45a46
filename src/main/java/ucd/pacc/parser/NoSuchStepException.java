/*
 * Signals a parse failure for an action that names a step absent from the graph. Being a
 * ParseException, it is checked and places the action position before the message.
 */
package ucd.pacc.parser;

import java.util.Optional;

import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.StepName;

/**
 * Thrown when an action names a step that is not in the graph.
 */
public class NoSuchStepException extends ParseException {

    /**
     * Fixed version, so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new instance.
     *
     * @param position The position of the action.
     * @param message  The message describing the exception.
     * @param stepName The name of the missing step.
     */
    public NoSuchStepException(Optional<ParseSourcePosition> position, String message, StepName stepName) {
        // An empty position leaves the message without a prefix.
        super(position, message);
    }

}
