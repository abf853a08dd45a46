/*
 * Implements the upload translation. translate builds a checked step graph from the source and
 * turns it into the server's JSON with GraphJsonBuilder, adding a comment when the options are
 * UploaderOptions. It then writes that JSON, followed by a newline, to the sink's writer.
 */
package ucd.pacc.upload;

import static java.util.Objects.requireNonNull;

import java.io.IOException;
import java.io.Writer;

import ucd.pacc.model.StepGraph;
import ucd.pacc.parser.ParseException;
import ucd.pacc.parser.ParseSink;
import ucd.pacc.parser.ParseSource;

/**
 * Converts the user's process design read from the source into the server's process graph JSON,
 * and writes it to the sink.
 */
public class Uploader implements Translator {

    private final ParseSource source;
    private final ParseSink sink;
    private final TranslatorOptions options;

    public Uploader(final ParseSource source, final ParseSink sink, final TranslatorOptions options) {
        // All three inputs are required: a null one fails here with NullPointerException rather
        // than later in translate.
        this.source = requireNonNull(source);
        this.sink = requireNonNull(sink);
        this.options = requireNonNull(options);
    }

    @Override
    public void translate() throws IOException, ParseException {
        // The builder runs the graph checks, so a design that fails one ends here.
        StepGraph graph = new StepGraphBuilder(source).buildStepGraphFromUserJsonFormat();

        GraphJsonBuilder graphJsonBuilder = new GraphJsonBuilder();
        // Only upload options carry a comment; TranslatorOptions.none() leaves the graph without one.
        if (options instanceof UploaderOptions) {
            graphJsonBuilder.setComment(((UploaderOptions) options).getComment());
        }
        // The comment is set on the builder before process runs over the graph.
        graphJsonBuilder.process(graph);

        // The writer is neither flushed nor closed here; that is left to the sink's owner.
        Writer writer = sink.getWriter();
        // getJson is read only after process has filled the builder.
        writer.write(graphJsonBuilder.getJson().toString());
        writer.write("\n");
    }
}
