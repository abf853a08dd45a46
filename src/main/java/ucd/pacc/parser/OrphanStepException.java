/*
 * Signals a parse failure for a step that no action targets. Being a ParseException, it is checked
 * and places the step position before the message when one is given.
 */
package ucd.pacc.parser;

import java.util.Optional;

import ucd.pacc.model.ParseSourcePosition;

/**
 * Thrown when a step is the target of no action, so it could never start.
 */
public class OrphanStepException extends ParseException {

    /**
     * Fixed version, so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new instance.
     *
     * @param position The position of the orphan step.
     * @param message  The message describing the exception.
     */
    public OrphanStepException(Optional<ParseSourcePosition> position, String message) {
        // An empty position leaves the message without a prefix.
        super(position, message);
    }

}
