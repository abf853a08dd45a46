/*
 * Signals malformed input or an invalid value in it. The analysis processors also throw it for
 * failed graph checks, with the step position placed before the message.
 */
package ucd.pacc.parser;

import java.util.Optional;

import ucd.pacc.model.ParseSourcePosition;

/**
 * Thrown when the input is malformed or a value in it is invalid.
 */
public class SyntaxException extends ParseException {

    /**
     * Fixed version, so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new instance.
     *
     * @param position The position of the invalid input.
     * @param message  The message describing the exception.
     */
    public SyntaxException(Optional<ParseSourcePosition> position, String message) {
        // An empty position leaves the message without a prefix.
        super(position, message);
    }

}
