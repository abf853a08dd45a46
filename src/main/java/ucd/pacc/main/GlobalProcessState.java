/*
 * Gathers the process-wide inputs and outputs behind one object, so commands reach System streams,
 * properties and exit through it. Environment and program info are built once; the other accessors
 * read the JVM each time they are called.
 */
package ucd.pacc.main;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * What a command takes from the running process: its arguments, standard streams, environment,
 * working directory and console, and the way it ends.
 */
class GlobalProcessState {

    private final String[] arguments;

    private final Environment environment;

    private final ProgramInfo programInfo;

    GlobalProcessState(String[] arguments) {
        this.arguments = arguments;
        // The environment map is read once at construction; later changes to the process
        // environment are not seen.
        this.environment = new Environment(System.getenv());
        this.programInfo = new ProgramInfo();
    }

    public String[] getArguments() {
        // Returns the array itself, not a copy.
        return arguments;
    }

    public InputStream getStdin() {
        return System.in;
    }

    public PrintStream getStdout() {
        return System.out;
    }

    public PrintStream getStderr() {
        return System.err;
    }

    /**
     * Ends the JVM with the given status.
     */
    public void exit(int status) {
        // Does not return normally; code after a call here never runs.
        System.exit(status);
    }

    public Environment getEnvironment() {
        return environment;
    }

    public ProgramInfo getProgramInfo() {
        return programInfo;
    }

    public Path getWorkingDirectory() {
        // Read from the user.dir property on every call rather than cached.
        return Paths.get(System.getProperty("user.dir"));
    }

    /**
     * Empty when the program does not run attached to a terminal, as when its input or output is
     * redirected.
     */
    public Optional<ConsoleWrapper> getConsole() {
        // A new wrapper is made on each call.
        return Optional.ofNullable(System.console()).map(ConsoleWrapper::new);
    }
}
