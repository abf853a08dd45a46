/*
 * Points user.home at a fresh temporary folder around each test, so SetupConfigMain writes
 * .cac/config.yaml there, then checks both the file's text and what ConfigLoader reads back: the
 * password is stored encrypted, later calls change only the values they name, --show masks the
 * password, --clear removes the file and a first setup without a password writes nothing.
 */
package ucd.pacc.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucd.pacc.config.CacConfig;
import ucd.pacc.config.ConfigLoader;

/**
 * The setup jobs, with user.home pointed at a temporary folder: first setup, partial updates,
 * --show, --clear and a refused first setup.
 */
class SetupConfigMainTest {

    private static final String URL = "http://127.0.0.1:8080";

    @TempDir
    Path home;

    private String oldHome;

    /**
     * Runs before each test, so each test starts with no config file; the old value comes back
     * after the test.
     */
    @BeforeEach
    void pointHome() {
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    private CliRun setup(String... args) {
        return CliRun.run(SetupConfigMain::main, args);
    }

    private Path configFile() {
        return home.resolve(".cac").resolve("config.yaml");
    }

    @Test
    void firstSetupStoresPasswordEncrypted() throws IOException {
        assertNull(setup("--server-url", URL, "--user", "U", "--pass", "Secret1").exitStatus);
        String text = Files.readString(configFile());
        // The file holds the encrypted marker and never the plain password, and ConfigLoader
        // decrypts it back to Secret1.
        assertTrue(text.contains("{encrypted}"));
        assertFalse(text.contains("Secret1"));
        CacConfig config = new ConfigLoader().load();
        assertEquals(URL, config.getServerUrl());
        assertEquals("U", config.getUsername());
        assertEquals("Secret1", config.getPassword());
    }

    /**
     * With PACC_ENCRYPTION_ALGORITHM set to CBC, as a user sets it, the stored password still reads
     * back: each step runs in its own JVM, since the variable can't be set in this one.
     */
    @Test
    void cbcStoredPasswordReadsBack() throws Exception {
        String show = null;
        for (String[] args : new String[][] {{"--server-url", URL, "--user", "U", "--pass", "Secret1"}, {"--show"}}) {
            // The child JVM gets this JVM's class path and the temporary home as -Duser.home,
            // because system properties set here are not passed on to it.
            List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), SetupConfigMain.class.getName()));
            command.addAll(List.of(args));
            // Errors are merged into stdout, so the message of a failing run shows in the
            // assertion text.
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            builder.environment().put("PACC_ENCRYPTION_ALGORITHM", "AES/CBC/PKCS5Padding");
            Process process = builder.start();
            // The output is read to its end before waitFor, so a full pipe can't stall the child.
            show = new String(process.getInputStream().readAllBytes());
            assertEquals(0, process.waitFor(), show);
        }
        // show holds the output of the second run, the --show step, which has read the password
        // stored under CBC.
        assertTrue(show.contains("Password:     ***"), show);
    }

    @Test
    void partialUpdatesKeepOtherValues() throws IOException {
        setup("--server-url", URL, "--user", "U", "--pass", "Secret1");
        // Each call gives only some options; the assertions below show the other stored values
        // survive and the changed password is stored encrypted as well.
        setup("--pass", "Secret2");
        setup("--component", "C1");
        setup("--application", "A1");
        setup("--comp-process-name", "CP", "--comp-process-component", "C2");
        assertNull(setup("--app-process-name", "AP", "--app-process-application", "A2").exitStatus);
        // Read before loading: the loader would encrypt a plain-text password it finds.
        assertFalse(Files.readString(configFile()).contains("Secret2"));
        CacConfig config = new ConfigLoader().load();
        assertEquals(URL, config.getServerUrl());
        assertEquals("U", config.getUsername());
        assertEquals("Secret2", config.getPassword());
        assertEquals("C1", config.getComponentName());
        assertEquals("A1", config.getApplicationName());
        assertEquals("CP", config.getCompProcessName());
        assertEquals("C2", config.getCompProcessComponentName());
        assertEquals("AP", config.getAppProcessName());
        assertEquals("A2", config.getAppProcessApplicationName());
    }

    @Test
    void showMasksPassword() {
        setup("--server-url", URL, "--user", "U", "--pass", "Secret1");
        CliRun run = setup("--show");
        assertNull(run.exitStatus);
        assertTrue(run.out.contains(URL));
        assertTrue(run.out.contains("***"));
        assertFalse(run.out.contains("Secret1"));
    }

    @Test
    void clearDeletesFile() {
        setup("--server-url", URL, "--user", "U", "--pass", "Secret1");
        // --clear ends without an exit call and removes the file.
        assertNull(setup("--clear").exitStatus);
        assertFalse(Files.exists(configFile()));
    }

    @Test
    void firstSetupWithoutPasswordIsRefused() {
        CliRun run = setup("--server-url", URL, "--user", "U");
        // Refused with status 1 before anything is written, so no config file appears.
        assertEquals(1, run.exitStatus);
        assertTrue(run.err.contains("password is required"));
        assertFalse(Files.exists(configFile()));
    }
}
