/*
 * Provides static checks and a fatal-exit helper. Commands test a server URL with isValidUrl and a
 * file name with isValidOperationFileType, and report a failure through printErrorAndExit, which
 * stops the JVM instead of returning to the caller.
 */
package ucd.pacc.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Ends the program on a fatal error, and checks the server URL and file names the commands are
 * given.
 */
public final class ErrorHandler {

    /**
     * Checked with startsWith, so a message that already carries the prefix is not prefixed a
     * second time.
     */
    private static final String ERROR_PREFIX = "[ERROR]";

    private ErrorHandler() {
    }

    /**
     * Prints the message to stderr and ends the JVM with status 1; it does not return. Messages
     * that do not already start with "[ERROR]" get that prefix.
     */
    public static void printErrorAndExit(String message) {
        System.err.println(message.startsWith(ERROR_PREFIX) ? message : ERROR_PREFIX + " " + message);
        System.exit(1);
    }

    /**
     * True for an absolute http or https URL with a host, such as https://host.example.com:8443.
     */
    public static boolean isValidUrl(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * True when the file name ends with .json, .yaml or .yml, in any case.
     */
    public static boolean isValidOperationFileType(String fileName) {
        // A null name is not guarded and throws NullPointerException. "Ops.YML" lowers to
        // "ops.yml" and passes, while "ops.yml.bak" fails.
        String lower = fileName.toLowerCase();
        return lower.endsWith(".json") || lower.endsWith(".yaml") || lower.endsWith(".yml");
    }
}
