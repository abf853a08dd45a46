/*
 * Feeds designs and server graphs to PacCMain and CcaPMain through a private run helper that swaps
 * in stdin, stdout and stderr and traps System.exit with a SecurityManager. One design with a
 * lock, a switch, a Shell step, a for-each-agent step and a join is translated, checked step by
 * step and translated back, with its script written to a file. Bad inputs must end with status 1
 * and a parse error. The round trip of every step type uses a local HttpServer for tag lookups,
 * installed through the shared ServerDataGetter.
 */
package ucd.pacc.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

/**
 * PacCMain and CcaPMain as a user runs them: a design or server graph on stdin, the translation on
 * stdout, a reported mistake on stderr with status 1.
 */
class TranslatorCommandTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The switch goes to say hi on fast and to agents otherwise; both paths meet at join, and
     * agents reaches join only on failure.
     */
    private static final String DESIGN = "{"
            + "\"start\": {\"type\": \"start\", \"start\": [\"lock\"]},"
            + "\"lock\": {\"type\": \"acquire-lock\", \"lock\": \"L\", \"on\": {\"success\": {\"start\": [\"choose\"]}}},"
            + "\"choose\": {\"type\": \"switch\", \"evaluate\": \"${p:mode}\","
            + "  \"case\": {\"fast\": {\"start\": [\"say hi\"]}, \"default\": {\"start\": [\"agents\"]}}},"
            + "\"say hi\": {\"type\": \"plugin\", \"plugin\": \"Shell\", \"command\": \"Shell\","
            + "  \"properties\": {\"scriptBody\": \"echo hi\"}, \"on\": {\"success\": {\"start\": [\"join\"]}}},"
            + "\"agents\": {\"type\": \"for-each-agent\", \"tag\": [], \"max-concurrent-agents\": 2,"
            + "  \"child-process\": {\"start\": {\"type\": \"start\", \"start\": [\"finish\"]}},"
            + "  \"on\": {\"failure\": {\"start\": [\"join\"]}}},"
            + "\"join\": {\"type\": \"join\", \"on\": {\"start\": [\"unlock\"]}},"
            + "\"unlock\": {\"type\": \"release-lock\", \"lock\": \"L\", \"on\": {\"always\": {\"finish\": [\"finish\"]}}}"
            + "}";

    @Test
    void pacCMainWritesTheServerGraph() throws Exception {
        Run run = run(PacCMain::main, DESIGN);

        // status stays 0 unless exit was called with another value, so 0 also covers a run that
        // returned normally.
        assertEquals(0, run.status, run.stderr);
        JsonNode graph = MAPPER.readTree(run.stdout);
        assertEquals("graph", graph.get("type").asText());
        List<String> types = new ArrayList<>();
        graph.get("children").forEach(child -> types.add(child.get("type").asText()));
        // The start entry becomes no child of its own, and the finish target named by unlock
        // becomes the last child.
        assertEquals(List.of("acquireLock", "switch", "plugin", "eachAgentIterator", "join", "releaseLock", "finish"), types);
        // The for-each-agent step, the fourth child, carries its child process as a nested graph.
        assertEquals("graph", graph.get("children").get(3).get("children").get(0).get("type").asText());
        // The third edge is the switch's fast case: a VALUE edge that holds the case value.
        assertEquals(MAPPER.readTree("{\"from\": \"choose\", \"to\": \"say hi\", \"type\": \"VALUE\", \"value\": \"fast\"}"),
                graph.get("edges").get(2));
        // One offset per child, seven in all.
        assertEquals(7, graph.get("offsets").size());
    }

    @Test
    void pacCMainReportsDesignMistakes() throws Exception {
        // The lock's success path starts a step that doesn't exist.
        String missingTarget = "{\"start\": {\"type\": \"start\", \"start\": [\"a\"]},"
                + "\"a\": {\"type\": \"acquire-lock\", \"lock\": \"L\", \"on\": {\"success\": {\"start\": [\"nowhere\"]}}}}";
        // The same key appears twice in one JSON object, and that too must end in a parse error.
        String sameNameTwice = "{\"start\": {\"type\": \"start\", \"start\": [\"a\"]},"
                + "\"a\": {\"type\": \"acquire-lock\", \"lock\": \"L\", \"on\": {\"success\": {\"finish\": []}}},"
                + "\"a\": {\"type\": \"release-lock\", \"lock\": \"L\", \"on\": {\"success\": {\"finish\": []}}}}";

        for (String design : new String[] { missingTarget, sameNameTwice }) {
            Run run = run(PacCMain::main, design);

            assertEquals(1, run.status);
            assertTrue(run.stderr.contains("Parse error: "), run.stderr);
        }
    }

    @Test
    void ccaPMainWritesTheDesignAndScriptFiles() throws Exception {
        Path scriptDir = Paths.get("process");
        try {
            // PacCMain's graph becomes CcaPMain's input, so this checks the way back.
            Run run = run(CcaPMain::main, run(PacCMain::main, DESIGN).stdout);

            assertEquals(0, run.status, run.stderr);
            JsonNode output = MAPPER.readTree(run.stdout);
            // No name is given, so the process is called process, and that name also names the
            // script folder.
            assertEquals("process", output.get("process-name").asText());
            JsonNode design = MAPPER.readTree(DESIGN);
            ((ObjectNode) design.get("say hi").get("properties"))
                    .put("scriptBody", "scriptFile/process/Generic-process-say%20hi.sh");
            assertEquals(design, output.get("process"));
            // The script file holds the body with a newline added.
            assertEquals("echo hi\n", Files.readString(scriptDir.resolve("Generic-process-say%20hi.sh")));
        } finally {
            // Removes the script folder even when an assertion failed.
            if (Files.exists(scriptDir)) {
                try (Stream<Path> paths = Files.walk(scriptDir)) {
                    paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    @Test
    void ccaPMainReportsAnEdgeToAStepNotAmongTheChildren() throws Exception {
        // The second edge comes from ghost, which names no child, and that is what must be
        // reported.
        String graph = "{\"type\": \"graph\", \"children\": [{\"type\": \"finish\", \"name\": \"finish\"}],"
                + "\"edges\": [{\"to\": \"finish\", \"type\": \"ALWAYS\"}, {\"from\": \"ghost\", \"to\": \"finish\", \"type\": \"SUCCESS\"}],"
                + "\"offsets\": []}";

        Run run = run(CcaPMain::main, graph);

        assertEquals(1, run.status);
        assertTrue(run.stderr.contains("Parse error: "), run.stderr);
    }

    /**
     * Every step type that the design reader knows, with transitions, properties and property
     * definitions of each type, goes to the server's graph and back unchanged. The multi-component
     * steps look their component tag up on the server, here a loopback stand-in.
     */
    @Test
    void aDesignComesBackFromTheServerGraphUnchanged() throws Exception {
        String design;
        // every-step-type.json is looked up next to this class, in its package.
        try (InputStream in = getClass().getResourceAsStream("every-step-type.json")) {
            design = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Port 0 picks a free loopback port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every tag request with one Component tag, which the multi-component steps look
        // up.
        server.createContext("/cli/tags", exchange -> {
            byte[] body = ("[{\"id\": \"11111111-2222-3333-4444-555555555555\", \"name\": \"web-tag\","
                    + " \"objectType\": \"Component\"}]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Field dataGetter = ServerDataGetter.class.getDeclaredField("dataGetter");
        dataGetter.setAccessible(true);
        Object previous = dataGetter.get(null);
        try {
            // Clearing the field makes the next call build a getter for this server; the old
            // getter goes back in finally.
            dataGetter.set(null, null);
            ServerDataGetter.getServerDataGetter("user", "password", "http://127.0.0.1:" + server.getAddress().getPort());

            Run upload = run(PacCMain::main, design);
            assertEquals(0, upload.status, upload.stderr);
            Run download = run(CcaPMain::main, upload.stdout);
            assertEquals(0, download.status, download.stderr);

            // Compared as parsed trees, so spacing and key order don't count.
            assertEquals(MAPPER.readTree(design), MAPPER.readTree(download.stdout).get("process"));
        } finally {
            dataGetter.set(null, previous);
            server.stop(0);
        }
    }

    /** What one run printed and the status it ended with. */
    private static final class Run {
        /**
         * Stays 0 when main returns without calling exit.
         */
        int status;
        String stdout;
        String stderr;
    }

    /**
     * A SecurityException, the kind checkExit may throw, carrying the status main asked for.
     */
    private static final class ExitTrappedException extends SecurityException {
        private static final long serialVersionUID = 1L;
        final int status;

        ExitTrappedException(int status) {
            this.status = status;
        }
    }

    /**
     * Runs a main class with the given standard input, catching its System.exit.
     */
    @SuppressWarnings("removal")
    private static Run run(Consumer<String[]> main, String stdin) {
        Run run = new Run();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        SecurityManager oldSecurityManager = System.getSecurityManager();
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        // checkPermission allows everything, so only an exit call is stopped.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit and unwinds main back to the catch below.
                throw new ExitTrappedException(status);
            }
        });
        try {
            // Main gets no arguments.
            main.accept(new String[0]);
        } catch (ExitTrappedException e) {
            run.status = e.status;
        } finally {
            // Restored in finally, so any other exception from main passes on with the JVM as it
            // was before.
            System.setSecurityManager(oldSecurityManager);
            System.setIn(oldIn);
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        // The buffers are read after the original streams are back, once main can write nothing
        // more.
        run.stdout = out.toString(StandardCharsets.UTF_8);
        run.stderr = err.toString(StandardCharsets.UTF_8);
        return run;
    }
}
