/*
 * A translator has a single operation, which runs the whole translation and may fail with an I/O
 * or parse error.
 */
package ucd.pacc.upload;

import java.io.IOException;

import ucd.pacc.parser.ParseException;

/**
 * Turns one process design read from a source into another form written to a sink.
 */
public interface Translator {
    void translate() throws IOException, ParseException;
}
