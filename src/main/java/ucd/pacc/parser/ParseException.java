package ucd.pacc.parser;

import static java.util.Objects.requireNonNull;

import java.util.Optional;

import ucd.pacc.model.ParseSourcePosition;

/**
 * Thrown when a process design cannot be read or fails a check; carries where the fault was found.
 */
public class ParseException extends Exception {

    /**
     * Fixed version, so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new instance.
     *
     * @param position The position of the fault, if known.
     * @param message  The message describing the exception.
     */
    public ParseException(Optional<ParseSourcePosition> position, String message) {
        // The message is prefixed with the position, as "name:line:col: message", when there is one.
        super(requireNonNull(position).map(p -> p + ": " + message).orElse(message));
    }

}
