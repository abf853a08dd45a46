/*
 * An unchecked exception that holds only a message, for an error that ends the current command.
 */
package ucd.pacc.util;

/**
 * Unchecked exception for an error that ends the command; nothing catches it.
 */
public class ExitException extends RuntimeException {

    /**
     * Fixed version, so serialized forms stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public ExitException(String message) {
        super(message);
    }
}
