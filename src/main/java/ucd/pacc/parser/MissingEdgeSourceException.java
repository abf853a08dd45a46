/*
 * Signals a parse failure for an edge whose source step is not in the graph. As a ParseException
 * it is a checked exception, and its message carries the edge position when one is given.
 */
package ucd.pacc.parser;

import java.util.Optional;

import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.StepName;

/**
 * Thrown when an edge starts at a step that is not in the graph.
 */
public class MissingEdgeSourceException extends ParseException {

    /**
     * Fixed version, so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new instance.
     *
     * @param position The position of the edge.
     * @param message  The message describing the exception.
     * @param stepName The anchor of the missing source step.
     */
    public MissingEdgeSourceException(Optional<ParseSourcePosition> position, String message, StepName stepName) {
        // ParseException puts the position, when present, in front of the message; an empty
        // position leaves the message bare.
        super(position, message);
    }

}
