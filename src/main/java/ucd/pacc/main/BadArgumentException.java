/*
 * A checked exception carrying a message for the user, with an optional underlying cause.
 */
package ucd.pacc.main;

/**
 * Thrown when the command line, or the saved configuration standing in for it, holds a bad or
 * missing value.
 */
public class BadArgumentException extends Exception {

    /**
     * Fixed version, so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public BadArgumentException(String message) {
        super(message);
    }

    /**
     * Keeps the original exception, for example a parse failure, as the cause so its stack trace
     * is not lost.
     */
    public BadArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
