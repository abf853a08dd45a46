/*
 * Static helpers with no shared state: JSON-style escaping and quoting, an emptiness test,
 * type-filtering adapters for flatMap over streams and Optionals, an Optional branching shim, and
 * a JSON field adder that handles null.
 */
package ucd.pacc.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.json.JsonObjectBuilder;

/**
 * Small static helpers for strings, type filters in streams and JSON building.
 */
public final class Util {

    private Util() {
    }

    /**
     * Escapes double quotes, backslashes and control characters the way a JSON string does,
     * without adding the surrounding quotes. Other text comes back unchanged.
     */
    public static String escape(String s) {
        // Sized for the usual case where nothing needs escaping; the builder grows when escapes
        // make the text longer.
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    b.append("\\\"");
                    break;
                case '\\':
                    b.append("\\\\");
                    break;
                case '\n':
                    b.append("\\n");
                    break;
                case '\r':
                    b.append("\\r");
                    break;
                case '\t':
                    b.append("\\t");
                    break;
                case '\b':
                    b.append("\\b");
                    break;
                case '\f':
                    b.append("\\f");
                    break;
                default:
                    if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.toString();
    }

    /**
     * The escaped string between double quotes.
     */
    public static String quote(String s) {
        // A char plus a String is string concatenation, so the result is a String. For instance,
        // a"b becomes "a\"b".
        return '"' + escape(s) + '"';
    }

    /**
     * False for null and for the empty string.
     */
    public static boolean isNotEmpty(String s) {
        // Whitespace counts as not empty, so " " returns true.
        return s != null && !s.isEmpty();
    }

    /**
     * For flatMap over a stream: keeps the values that are instances of the class, cast to it.
     */
    public static <T> Function<Object, Stream<T>> asInstanceofStream(Class<T> klass) {
        // isInstance is false for null, so nulls are dropped: Stream.of(1, "a",
        // null).flatMap(asInstanceofStream(String.class)) yields only "a".
        return o -> klass.isInstance(o) ? Stream.of(klass.cast(o)) : Stream.empty();
    }

    /**
     * For flatMap over an Optional: keeps the value when it is an instance of the class.
     */
    public static <T> Function<Object, Optional<T>> asInstanceofOptional(Class<T> klass) {
        // A null input gives an empty Optional as well.
        return o -> klass.isInstance(o) ? Optional.of(klass.cast(o)) : Optional.empty();
    }

    public static <T> void ifPresentOrElse(Optional<T> optional, Consumer<? super T> action,
                                           Runnable orElse) {
        // Delegates to Optional.ifPresentOrElse, so exactly one of action and orElse runs.
        optional.ifPresentOrElse(action, orElse);
    }

    /**
     * Adds the key with the string value, or with JSON null when the value is null.
     */
    public static JsonObjectBuilder addStringField(JsonObjectBuilder builder, String key,
                                                   String value) {
        // javax.json builders throw NullPointerException when add is given a null String, which is
        // why null gets an explicit addNull.
        return value == null ? builder.addNull(key) : builder.add(key, value);
    }
}
