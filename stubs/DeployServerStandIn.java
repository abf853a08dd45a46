// A plain stand-in for the deploy server, which can't be had here: it answers each request with the
// JSON body seeded for it, keeps no other state, and logs every request. JDK only; run it with
//   java stubs/DeployServerStandIn.java PORT SEED_FILE REQUEST_LOG
// SEED_FILE is one JSON object whose keys are requests, e.g. "GET cli/component/export?component=My Comp",
// and whose values are the bodies answered with 200. Keys and requests match after normalising: the
// method; the path without leading or repeated slashes, percent-encoding decoded ('+' stays a '+', as
// in any URL path); the query parameters decoded with '+' as a space, empty ones dropped, sorted by
// name. An unmatched GET answers 404, any other unmatched request 200 with {}. A request without an
// Authorization header answers 401 with a Basic challenge. Each request is appended to REQUEST_LOG as
// one JSON line: method, path, query, body.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeployServerStandIn {

    private static final Map<String, String> seed = new HashMap<>();
    private static Path log;

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/DeployServerStandIn.java PORT SEED_FILE REQUEST_LOG");
            System.exit(2);
        }
        Json seedJson = new Json(Files.readString(Path.of(args[1])));
        for (Map.Entry<String, String> e : seedJson.readObjectRaw().entrySet()) {
            String[] methodAndTarget = e.getKey().trim().split("\\s+", 2);
            seed.put(key(methodAndTarget[0], methodAndTarget.length > 1 ? methodAndTarget[1] : ""), e.getValue());
        }
        log = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", DeployServerStandIn::handle);
        server.start();
        System.out.println("Deploy server stand-in listening on http://127.0.0.1:" + args[0]);
    }

    /** The normalised request: "METHOD path?query", or "METHOD path" without query. */
    static String key(String method, String target) {
        int q = target.indexOf('?');
        String path = decode(target.substring(0, q < 0 ? target.length() : q).replaceAll("/+", "/").replaceFirst("^/", "").replace("+", "%2B"));
        String query = q < 0 ? "" : normaliseQuery(target.substring(q + 1));
        return method.toUpperCase() + " " + path + (query.isEmpty() ? "" : "?" + query);
    }

    static String normaliseQuery(String rawQuery) {
        List<String[]> params = new ArrayList<>();
        for (String part : rawQuery.split("&")) {
            int eq = part.indexOf('=');
            String name = decode(eq < 0 ? part : part.substring(0, eq));
            String value = eq < 0 ? "" : decode(part.substring(eq + 1));
            if (!name.isEmpty() && !value.isEmpty()) {
                params.add(new String[] {name, value});
            }
        }
        params.sort(Comparator.comparing(p -> p[0]));
        StringBuilder sb = new StringBuilder();
        for (String[] p : params) {
            sb.append(sb.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        }
        return sb.toString();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s.replace('+', ' ');  // a stray '%' is kept as it is
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] bodyBytes = ex.getRequestBody().readAllBytes();  // chunked and DELETE bodies alike
        String body = new String(bodyBytes, StandardCharsets.UTF_8);
        // toString() keeps the request target as sent; "//cli/x" would otherwise parse as a host
        String key = key(ex.getRequestMethod(), ex.getRequestURI().toString());
        int space = key.indexOf(' ');
        int q = key.indexOf('?');
        appendLog("{\"method\":" + Json.quote(key.substring(0, space))
                + ",\"path\":" + Json.quote(key.substring(space + 1, q < 0 ? key.length() : q))
                + ",\"query\":" + Json.quote(q < 0 ? "" : key.substring(q + 1))
                + ",\"body\":" + (body.isEmpty() ? "null" : Json.isValid(body) ? body.replaceAll("[\r\n]+", " ").trim() : Json.quote(body))
                + "}\n");

        if (ex.getRequestHeaders().getFirst("Authorization") == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"deploy\"");
            send(ex, 401, "text/plain; charset=UTF-8", "");
        } else if (seed.containsKey(key)) {
            send(ex, 200, "application/json; charset=UTF-8", seed.get(key));
        } else if (ex.getRequestMethod().equalsIgnoreCase("GET")) {
            send(ex, 404, "text/plain; charset=UTF-8", "not seeded: " + key);
        } else {
            send(ex, 200, "application/json; charset=UTF-8", "{}");
        }
    }

    static synchronized void appendLog(String line) throws IOException {
        Files.writeString(log, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Just enough JSON: checks a text, reads an object's members as raw value texts, quotes a string. */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        static boolean isValid(String text) {
            Json json = new Json(text);
            try {
                json.value();
                json.ws();
                return json.i == text.length();
            } catch (RuntimeException e) {
                return false;
            }
        }

        /** The members of the top-level object, each value as its text in the source. */
        Map<String, String> readObjectRaw() {
            Map<String, String> members = new HashMap<>();
            expect('{');
            if (peek() != '}') {
                do {
                    ws();
                    String name = string();
                    expect(':');
                    ws();
                    int start = i;
                    value();
                    members.put(name, s.substring(start, i));
                } while (next() == ',');
                i--;
            }
            expect('}');
            return members;
        }

        private void value() {
            char c = peek();
            if (c == '{' || c == '[') {
                char close = c == '{' ? '}' : ']';
                i++;
                if (peek() != close) {
                    do {
                        if (c == '{') {
                            ws();
                            string();
                            expect(':');
                        }
                        value();
                    } while (next() == ',');
                    i--;
                }
                expect(close);
            } else if (c == '"') {
                string();
            } else {
                int start = i;
                while (i < s.length() && "+-.0123456789eEtruefalsn".indexOf(s.charAt(i)) >= 0) {
                    i++;
                }
                String word = s.substring(start, i);
                if (!word.matches("true|false|null|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
                    throw new IllegalArgumentException("bad JSON value at " + start);
                }
            }
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c < ' ') {
                    throw new IllegalArgumentException("control character in string at " + i);
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    int k = "\"\\/bfnrtu".indexOf(e);
                    if (k < 0) {
                        throw new IllegalArgumentException("bad escape at " + i);
                    }
                    c = e == 'u' ? (char) Integer.parseInt(s.substring(i, i += 4), 16) : "\"\\/\b\f\n\r\t".charAt(k);
                }
                sb.append(c);
            }
            return sb.toString();
        }

        static String quote(String text) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < ' ') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.append('"').toString();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private char peek() {
            ws();
            return s.charAt(i);
        }

        private char next() {
            char c = peek();
            i++;
            return c;
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + (i - 1));
            }
        }
    }
}
