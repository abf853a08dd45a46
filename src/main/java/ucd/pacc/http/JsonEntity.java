/*
 * Serializes a single JSON structure as a UTF-8 request body for the HTTP client. The JSON is
 * rendered on demand each time the entity is written or read, so the body can be sent more than
 * once. No byte length is computed in advance.
 */
package ucd.pacc.http;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonStructure;
import javax.json.JsonWriter;

import org.apache.http.entity.AbstractHttpEntity;

public class JsonEntity extends AbstractHttpEntity {

    private static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * The header value names the same charset that writeTo encodes with, so declared and actual
     * encoding cannot drift apart.
     */
    private static final String CONTENT_TYPE = "application/json; charset=" + JsonEntity.CHARSET.name();
    
    private JsonStructure value;
    
    public JsonEntity(JsonStructure value) {
        this.value = value;
        
        Objects.requireNonNull(value);
        
        setContentType(JsonEntity.CONTENT_TYPE);
    }

    public JsonStructure getValue() {
        return this.value;
    }
    
    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        // -1 tells the HTTP client the length is unknown, because the JSON is only rendered when
        // written; it then typically sends the body chunked.
        return -1;
    }

    @Override
    public InputStream getContent() throws IOException, UnsupportedOperationException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each call re-renders the JSON into memory, which is what lets isRepeatable return true.
        this.writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Closing the nested writers flushes the encoded JSON and, through BufferedOutputStream,
        // also closes the stream passed in.
        try (BufferedOutputStream outBuffer = new BufferedOutputStream(out)) {
            try (OutputStreamWriter writer = new OutputStreamWriter(outBuffer, JsonEntity.CHARSET)) {
                try (JsonWriter jw = Json.createWriter(writer)) {
                    jw.write(this.getValue());
                }
            }
        }
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
