/*
 * Turns a JSON source into a StepGraph in two stages. It first reads the whole text as one JSON
 * object, and then passes that object to GraphExtractor with a fixed source position.
 */
package ucd.pacc.parser.json;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.StepGraph;
import ucd.pacc.parser.ParseException;
import ucd.pacc.parser.ParseSource;
import ucd.pacc.util.JsonUtil;
import ucd.pacc.util.ParseExceptionCarrierException;

/**
 * Reads a process graph in the server's JSON into a StepGraph. GraphExtractor does the work.
 */
public class JsonParser {

    public JsonParser() {
    }

    /**
     * Every error is placed at line 1, column 1 of the source. An error carried out of a lambda
     * comes out as the ParseException it carries.
     */
    public StepGraph parse(ParseSource source) throws ParseException {
        final JsonObject json;
        // The try-with-resources closes the JsonReader, and with it the reader from getReader. A
        // text that is not a JSON object makes readObject throw javax.json's unchecked exception,
        // which does not become a ParseException.
        try (JsonReader reader = Json.createReader(source.getReader())) {
            json = reader.readObject();
        }

        // JSON values carry no line numbers here, so every extracted step and error shares this
        // one position.
        final ParseSourcePosition position = new ParseSourcePosition(source.getName(), 1, 1);
        try {
            return new GraphExtractor(json, position, new JsonUtil()).extract();
        } catch (ParseExceptionCarrierException e) {
            // A ParseException thrown inside a lambda travels wrapped in
            // ParseExceptionCarrierException; here it is unwrapped so callers only handle the
            // checked type.
            throw e.getParseException();
        }
    }
}
