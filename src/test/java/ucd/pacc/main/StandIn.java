/*
 * Starts the deploy-server script as a child JVM on a free loopback port, waits for its ready
 * line, then redirects user.home to its temporary folder; after the class it kills the child,
 * restores user.home and deletes the folder. Tests read the requests the script appends to a
 * JSON-lines log through takeRequests, upload and find, while ok, creds and read help them run
 * commands and inspect the files those commands write.
 */
package ucd.pacc.main;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import ucd.pacc.util.FileTypeConverter;

/**
 * Runs stubs/DeployServerStandIn.java as a subprocess on a free loopback port, with a seed the
 * test class gives, for the tests of that class; reads back the requests it logged. While it runs,
 * user.home points at its temporary folder, so the commands find their config file there.
 */
final class StandIn implements BeforeAllCallback, AfterAllCallback {

    private final String seed;

    private Process process;

    private String oldHome;

    Path folder;

    /**
     * One JSON object per line, written by the child and truncated by takeRequests.
     */
    private Path log;

    /**
     * The base URL handed to the commands, with the port chosen in beforeAll.
     */
    String url;

    StandIn(String seed) {
        this.seed = seed;
    }

    @Override
    public void beforeAll(ExtensionContext context) throws IOException {
        folder = Files.createTempDirectory("stand-in");
        Path seedFile = Files.writeString(folder.resolve("seed.json"), seed);
        log = folder.resolve("requests.jsonl");
        int port;
        // Port 0 lets the system pick a free port; the socket closes at once so the child can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Java's single-file source mode runs the script, which is resolved against the working
        // directory, with the port, seed file and log file as its arguments.
        process = new ProcessBuilder(java, "stubs/DeployServerStandIn.java", String.valueOf(port),
                seedFile.toString(), log.toString()).redirectErrorStream(true).start();
        // The stand-in prints one line once it listens.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // A null line means the child ended before printing anything.
        if (line == null || !line.contains("listening")) {
            process.destroy();
            throw new IOException("stand-in did not start: " + line);
        }
        // setProperty returns the previous value, which afterAll restores.
        oldHome = System.setProperty("user.home", folder.toString());
    }

    @Override
    public void afterAll(ExtensionContext context) throws IOException {
        process.destroy();
        System.setProperty("user.home", oldHome);
        deleteTree(folder);
    }

    /**
     * Deletes a folder with what it holds, such as the ./<name>/ folder a download writes.
     */
    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                // Reverse order puts each file before the folder that holds it, so every folder is
                // empty when its turn comes; a failed delete is ignored.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /**
     * The requests logged since the last call, each {method, path, query, body}. A request
     * answered 401 is logged too, so with a client that waits for the challenge each request
     * appears twice.
     */
    List<JsonObject> takeRequests() throws IOException {
        // Nothing has been logged yet.
        if (!Files.exists(log)) {
            return List.of();
        }
        List<JsonObject> requests = Files.readAllLines(log).stream()
                .map(line -> Json.createReader(new StringReader(line)).readObject())
                .collect(Collectors.toList());
        // Truncating marks the point from which the next call reads.
        Files.writeString(log, "");
        return requests;
    }

    /**
     * The first logged request with this method and path.
     */
    static JsonObject find(List<JsonObject> requests, String method, String path) {
        return requests.stream()
                .filter(r -> r.getString("method").equals(method) && r.getString("path").equals(path))
                .findFirst().orElseThrow(() -> new AssertionError("no " + method + " " + path + " in " + requests));
    }

    /**
     * Runs a command that must end without calling exit.
     */
    static void ok(Consumer<String[]> main, String... args) {
        CliRun run = CliRun.run(main, args);
        assertNull(run.exitStatus, run.err);
    }

    /**
     * The arguments of a full-credential form: user, password, this stand-in's URL, then the rest.
     */
    String[] creds(String... rest) {
        // For example, creds("a", "b") gives U, P, url, a, b.
        return Stream.concat(Stream.of("U", "P", url), Stream.of(rest)).toArray(String[]::new);
    }

    /**
     * A written JSON or YAML file, read as JSON.
     */
    static JsonObject read(Path file) throws IOException {
        String text = Files.readString(file);
        // Any name not ending in .json is read as YAML.
        if (!file.toString().endsWith(".json")) {
            text = FileTypeConverter.yamlToJson(text);
        }
        return Json.createReader(new StringReader(text)).readObject();
    }

    /**
     * Runs an upload and returns the requests it sent.
     */
    List<JsonObject> upload(Consumer<String[]> main, String... args) throws IOException {
        // Discards earlier requests so the result holds only the ones this command sent.
        takeRequests();
        ok(main, args);
        return takeRequests();
    }
}
