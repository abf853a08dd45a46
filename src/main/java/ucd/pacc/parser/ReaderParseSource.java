/*
 * Adapts a one-pass reader to the re-readable ParseSource contract. The first getReader call
 * drains the reader into a string, and every call then serves a StringReader over that string.
 */
package ucd.pacc.parser;

import static java.util.Objects.requireNonNull;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;

import ucd.pacc.model.ParseSourceName;

/**
 * A parse source over a reader, such as standard input. The text is read to the end on first use
 * and kept, so later readers start again at the beginning.
 */
public class ReaderParseSource extends ParseSource {

    private final Reader reader;
    /**
     * Stays null until the first getReader call and is then fixed for the life of the object.
     */
    private String text;

    /**
     * The reader is neither read nor closed here; its owner closes it after the translation.
     */
    public ReaderParseSource(ParseSourceName name, Reader reader) {
        super(name);
        this.reader = requireNonNull(reader);
    }

    @Override
    public Reader getReader() {
        // Later calls skip this block and never touch the wrapped reader again, since it is
        // already at its end.
        if (text == null) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8192];
            try {
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, n);
                }
            } catch (IOException e) {
                // The message names the source, so a caller can tell which input failed to load.
                throw new UncheckedIOException("cannot read " + getName(), e);
            }
            text = sb.toString();
        }
        // Each call gets its own reader, so closing or consuming one does not affect the next.
        return new StringReader(text);
    }

}
