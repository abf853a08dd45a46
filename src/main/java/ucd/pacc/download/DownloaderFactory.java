/*
 * Lets TranslatorFactory callers get a new Downloader on each call, passing the source, sink and
 * options straight through.
 */
package ucd.pacc.download;

import ucd.pacc.parser.ParseSink;
import ucd.pacc.parser.ParseSource;
import ucd.pacc.upload.TranslatorFactory;
import ucd.pacc.upload.TranslatorOptions;

public class DownloaderFactory implements TranslatorFactory {
    @Override
    public Downloader create(ParseSource source, ParseSink sink, TranslatorOptions options) {
        return new Downloader(source, sink, options);
    }
}
