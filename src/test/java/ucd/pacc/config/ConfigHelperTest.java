/*
 * Points user.home at an empty temporary directory so that no saved configuration exists, then
 * expects getCacConfig to refuse with a message that names server-url.
 */
package ucd.pacc.config;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucd.pacc.main.BadArgumentException;

/**
 * Commands that rely on saved credentials are refused when there are none.
 */
class ConfigHelperTest {

    @Test
    void missingCredentialsAreABadArgument(@TempDir Path home) {
        // user.home is a JVM-wide property, so the finally block restores it for the tests that
        // run afterwards.
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            BadArgumentException e = assertThrows(BadArgumentException.class, ConfigHelper::getCacConfig);
            assertTrue(e.getMessage().contains("server-url"));
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
