/*
 * Pairs a sink name with the writer that translated output goes to. Callers fetch the writer
 * through getWriter and write to it directly.
 */
package ucd.pacc.parser;

import static java.util.Objects.requireNonNull;

import java.io.Writer;

import ucd.pacc.model.ParseSinkName;

/**
 * A named writer that a translation writes its result to. The sink neither flushes nor closes the
 * writer; its owner does.
 */
public class ParseSink {

    private final Writer writer;

    public ParseSink(ParseSinkName name, Writer writer) {
        // A null writer fails here instead of at the first write.
        this.writer = requireNonNull(writer);
    }

    public Writer getWriter() {
        return writer;
    }

}
