/*
 * Lets an in-memory JSON object serve as a parse source. Each getReader call gives a fresh
 * StringReader over json.toString(), so the source can be read again and again. A null object is
 * rejected at construction.
 */
package ucd.pacc.parser;

import static java.util.Objects.requireNonNull;

import java.io.Reader;
import java.io.StringReader;

import javax.json.JsonObject;

import ucd.pacc.model.ParseSourceName;

/**
 * A parse source over a JSON object already in memory; each reader reads its JSON text.
 */
public class JsonObjectParseSource extends ParseSource {

    private final JsonObject json;

    public JsonObjectParseSource(ParseSourceName name, JsonObject json) {
        super(name);
        this.json = requireNonNull(json);
    }

    @Override
    public Reader getReader() {
        return new StringReader(json.toString());
    }

}
