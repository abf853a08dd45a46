/*
 * A single helper that turns a value constructor which throws IllegalArgumentException into one
 * whose failure carries a positioned SyntaxException. The caller unwraps it from the
 * ParseExceptionCarrierException.
 */
package ucd.pacc.util;

import java.util.Optional;
import java.util.function.Function;

import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.parser.SyntaxException;

/**
 * Turns a string into a model value, reporting a rejected value as a syntax error at a position.
 */
public final class StringParser {

    private StringParser() {
    }

    /**
     * Applies the constructor to the value. When it rejects the value with an
     * IllegalArgumentException, throws a ParseExceptionCarrierException carrying a SyntaxException
     * at the given position, so it can be used inside Optional.map.
     */
    public static <U> U parseWithExceptionCarrier(ParseSourcePosition position,
                                                  Function<String, U> ctor, String value) {
        try {
            // Only IllegalArgumentException is caught, and any other runtime exception passes
            // through unchanged. NumberFormatException is a subclass, so a constructor such as
            // Integer::valueOf fits.
            return ctor.apply(value);
        } catch (IllegalArgumentException e) {
            throw new ParseExceptionCarrierException(
                    new SyntaxException(Optional.of(position), e.getMessage()));
        }
    }
}
