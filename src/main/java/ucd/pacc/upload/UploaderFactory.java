/*
 * A TranslatorFactory that builds a fresh Uploader from the source, sink and options it is passed,
 * keeping no state between calls.
 */
package ucd.pacc.upload;

import ucd.pacc.parser.ParseSink;
import ucd.pacc.parser.ParseSource;

/**
 * Each call returns a new Uploader with its own source and sink.
 */
public class UploaderFactory implements TranslatorFactory {
    @Override
    public Uploader create(ParseSource source, ParseSink sink, TranslatorOptions options) {
        return new Uploader(source, sink, options);
    }
}
