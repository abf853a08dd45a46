/*
 * Gives the rest of the program a console that is never null and exposes only password reading.
 */
package ucd.pacc.main;

import java.io.Console;
import java.util.Objects;

/**
 * Wraps the JVM's console, which exists only when the program runs attached to a terminal.
 */
class ConsoleWrapper {

    private final Console console;

    ConsoleWrapper(Console console) {
        // A missing console fails here at once, so callers must wrap only a console they already
        // have, as getConsole does.
        this.console = Objects.requireNonNull(console);
    }

    /**
     * Prints the prompt and reads a line without echoing it. The prompt is printed as given, not
     * used as a format.
     */
    public char[] readPassword(String prompt) {
        // Returns null at end of input; the char array can be cleared by the caller after use.
        return console.readPassword("%s", prompt);
    }
}
