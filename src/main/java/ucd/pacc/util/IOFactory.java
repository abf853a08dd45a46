/*
 * Each method wraps a byte stream or file in a buffered reader or writer that decodes or encodes
 * through the coder it is given. The caller therefore chooses both the charset and how bad input
 * is handled.
 */
package ucd.pacc.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Opens the buffered readers and writers that commands use for standard streams and output files.
 */
public class IOFactory {

    /**
     * The decoder is used as it is configured, so its malformed-input setting decides whether bad
     * bytes raise an error or are replaced.
     */
    public BufferedReader streamReader(InputStream in, CharsetDecoder decoder) {
        return new BufferedReader(new InputStreamReader(in, decoder));
    }

    public BufferedWriter streamWriter(OutputStream out, CharsetEncoder encoder) {
        return new BufferedWriter(new OutputStreamWriter(out, encoder));
    }

    /**
     * Creates the file, or truncates it when it exists.
     */
    public BufferedWriter fileWriter(Path path, CharsetEncoder encoder) throws IOException {
        // Files.newOutputStream with no options opens with CREATE, TRUNCATE_EXISTING and WRITE.
        // Closing the returned writer also closes the file.
        return new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(path), encoder));
    }
}
