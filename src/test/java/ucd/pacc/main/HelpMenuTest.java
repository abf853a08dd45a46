/*
 * Drives HelpMenu.main through CliRun with the arguments a user types and checks the captured
 * streams: the manual and each category page print on stdout with no exit call, an unknown
 * category exits with 1 and writes only to stderr, and both version flags print the program name
 * and version.
 */
package ucd.pacc.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The help jobs: cac, cac --help, cac CATEGORY --help, an unknown category, cac --version.
 */
class HelpMenuTest {

    @Test
    void overviewWithoutArgumentsAndWithHelp() {
        for (String[] args : new String[][] {{}, {"--help"}}) {
            CliRun run = CliRun.run(HelpMenu::main, args);
            // A null status means main returned without calling exit.
            assertNull(run.exitStatus);
            assertTrue(run.out.contains("CAC MANUAL"));
        }
    }

    @ParameterizedTest
    @CsvSource({"application, APPLICATION COMMANDS", "component, COMPONENT COMMANDS",
        "environment, ENVIRONMENT COMMANDS", "process, PROCESS COMMANDS",
        "setup, CONFIGURATION COMMANDS"})
    void categoryPage(String category, String title) {
        CliRun run = CliRun.run(HelpMenu::main, category, "--help");
        assertNull(run.exitStatus);
        assertTrue(run.out.contains(title));
    }

    @Test
    void unknownCategoryFailsOnStderr() {
        CliRun run = CliRun.run(HelpMenu::main, "bogus");
        assertEquals(1, run.exitStatus);
        assertTrue(run.err.contains("Unknown category: bogus"));
        // The failure writes nothing at all to stdout.
        assertEquals("", run.out);
    }

    @Test
    void versionLongAndShort() {
        for (String flag : new String[] {"--version", "-v"}) {
            CliRun run = CliRun.run(HelpMenu::main, flag);
            assertNull(run.exitStatus);
            // trim drops the line ending, so the whole output must be exactly this one line.
            assertEquals("cac " + new ProgramInfo().getVersion(), run.out.trim());
        }
    }
}
