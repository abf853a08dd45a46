/*
 * Command that pipes standard input through a translator to standard output. The reader and writer
 * come from the IOFactory using the inherited charset. They are wrapped as a named parse source
 * and sink and handed, with no options, to a Translator built by the injected factory.
 */
package ucd.pacc.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Objects;

import ucd.pacc.model.ParseSinkName;
import ucd.pacc.model.ParseSourceName;
import ucd.pacc.parser.ParseException;
import ucd.pacc.parser.ParseSink;
import ucd.pacc.parser.ReaderParseSource;
import ucd.pacc.upload.Translator;
import ucd.pacc.upload.TranslatorFactory;
import ucd.pacc.upload.TranslatorOptions;
import ucd.pacc.util.IOFactory;

class TranslatorCommand extends AbstractCommand {
  private final TranslatorFactory translatorFactory;

  TranslatorCommand(GlobalProcessState gps, IOFactory ioFactory, TranslatorFactory translatorFactory) {
    super(gps, ioFactory);

    // A null factory fails here with NullPointerException when the command is built, not later in
    // doCommand.
    this.translatorFactory = Objects.requireNonNull(translatorFactory);
  }

  @Override
  protected void doCommand() throws ParseException, IOException, GeneralSecurityException {
    GlobalProcessState gps = getGlobalProcessState();

    // The writer is opened inside the reader's block, so it is closed first and the reader last,
    // even when translate throws.
    try (BufferedReader in = getIOFactory().streamReader(gps.getStdin(), getCharset().newDecoder())) {
      try (BufferedWriter out = getIOFactory().streamWriter(gps.getStdout(), getCharset().newEncoder())) {
        Translator translator = getTranslatorFactory().create(
            new ReaderParseSource(new ParseSourceName("<stdin>"), in),
            new ParseSink(new ParseSinkName("<stdout>"), out),
            TranslatorOptions.none());

        /* Side effect of translate is to write to the output stream */
        translator.translate();
      }
    }
  }

  /**
   * Takes no arguments and checks none, so any extra command-line words are ignored.
   */
  @Override
  protected void parseArguments() throws BadArgumentException {
  }

  protected TranslatorFactory getTranslatorFactory() { return translatorFactory; }
}
