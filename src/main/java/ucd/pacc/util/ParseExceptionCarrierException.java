/*
 * Lets a checked ParseException cross a functional interface that cannot throw it, by holding the
 * exception as its cause.
 */
package ucd.pacc.util;

import ucd.pacc.parser.ParseException;

/**
 * Unchecked wrapper that carries a ParseException out of a lambda; the caller unwraps it and
 * throws the ParseException again.
 */
public class ParseExceptionCarrierException extends RuntimeException {

    /**
     * Fixed version, so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public ParseExceptionCarrierException(ParseException e) {
        super(e.getMessage(), e);
    }

    public ParseException getParseException() {
        // The only constructor sets a ParseException as the cause, and a cause once set cannot be
        // replaced, so this cast always succeeds.
        return (ParseException) getCause();
    }
}
