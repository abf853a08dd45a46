package ucd.pacc.parser;

import java.util.Optional;

import ucd.pacc.model.ParseSourcePosition;

/**
 * Thrown when the root activity is invalid.
 */
public class BadRootActivityException extends ParseException {

    /**
     * Fixed version, so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new instance.
     *
     * @param position The position of the invalid activity.
     * @param message  The message describing the exception.
     */
    public BadRootActivityException(Optional<ParseSourcePosition> position, String message) {
        // The position may be empty; it is passed to ParseException as given.
        super(position, message);
    }

}
