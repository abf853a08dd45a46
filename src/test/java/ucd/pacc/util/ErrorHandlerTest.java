/*
 * Calls ErrorHandler's static checks directly on sample strings, isValidUrl for the server address
 * and isValidOperationFileType for file names, and asserts each result without touching a server
 * or a file.
 */
package ucd.pacc.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The checks every command makes on the server URL and on its input or output file name.
 */
class ErrorHandlerTest {

    @Test
    void serverUrlMustBeAbsoluteHttpWithHost() {
        assertTrue(ErrorHandler.isValidUrl("https://deploy.example.com:8443"));
        assertTrue(ErrorHandler.isValidUrl("http://127.0.0.1:8080/"));
        // Covers null, blank, a host without a scheme, a non-HTTP scheme, no host, and a space in
        // the address; String.valueOf names the failing case, even null.
        for (String bad : new String[] {null, " ", "deploy.example.com", "ftp://host", "http://", "http://a b"}) {
            assertFalse(ErrorHandler.isValidUrl(bad), String.valueOf(bad));
        }
    }

    @Test
    void fileTypeMustBeJsonOrYaml() {
        assertTrue(ErrorHandler.isValidOperationFileType("app.json"));
        // The extension is matched regardless of case.
        assertTrue(ErrorHandler.isValidOperationFileType("app.YAML"));
        assertTrue(ErrorHandler.isValidOperationFileType("app.yml"));
        assertFalse(ErrorHandler.isValidOperationFileType("app.txt"));
        // A name that is only the word json is refused, so the letters alone are not enough.
        assertFalse(ErrorHandler.isValidOperationFileType("json"));
    }
}
