/*
 * Gives parsers a named text that can be read from the start as often as needed. Subclasses decide
 * how getReader builds a new reader each time.
 */
package ucd.pacc.parser;

import static java.util.Objects.requireNonNull;

import java.io.Reader;

import ucd.pacc.model.ParseSourceName;

/**
 * A named text to be parsed. Each call to getReader starts again at the beginning of the text,
 * because a translation may read the same source more than once.
 */
public abstract class ParseSource {

    private final ParseSourceName name;

    protected ParseSource(ParseSourceName name) {
        // A null name fails at construction, so getName never returns null.
        this.name = requireNonNull(name);
    }

    public ParseSourceName getName() {
        return name;
    }

    /**
     * Returns a fresh reader over the whole text on every call. Read failures are thrown unchecked.
     */
    public abstract Reader getReader();

}
