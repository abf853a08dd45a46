/*
 * Lets callers build a translator for a given source, sink and options without naming its class.
 */
package ucd.pacc.upload;

import ucd.pacc.parser.ParseSink;
import ucd.pacc.parser.ParseSource;

/**
 * Makes a translator for one source, sink and set of options.
 */
public interface TranslatorFactory {
    Translator create(ParseSource source, ParseSink sink, TranslatorOptions options);
}
