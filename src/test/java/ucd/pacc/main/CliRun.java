/*
 * A test harness that swaps System.out, System.err and the security manager, runs the given main,
 * and then restores all three in finally before returning the captured text and exit status. The
 * trap throws from checkExit, so control leaves main at the System.exit call instead of halting
 * the JVM.
 */
package ucd.pacc.main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.util.function.Consumer;

/**
 * Runs a main method with stdout and stderr captured, turning System.exit into a recorded status.
 */
final class CliRun {

    final String out;

    final String err;

    /**
     * The status given to System.exit, or null when main returned.
     */
    final Integer exitStatus;

    private CliRun(String out, String err, Integer exitStatus) {
        this.out = out;
        this.err = err;
        this.exitStatus = exitStatus;
    }

    /**
     * Needs a JVM that allows a security manager to be installed at run time; otherwise
     * setSecurityManager throws UnsupportedOperationException.
     */
    @SuppressWarnings("removal")
    static CliRun run(Consumer<String[]> main, String... args) {
        SecurityManager oldManager = System.getSecurityManager();
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Integer status = null;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int s) {
                // Throwing here aborts System.exit and carries its status up to the catch below.
                throw new ExitTrapped(s);
            }

            // Permits every other check, so only exit is intercepted and putting the old manager
            // back is still allowed.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        // Printers with autoflush that write into byte buffers; toString later decodes those
        // buffers with the default charset.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            main.accept(args);
        } catch (ExitTrapped e) {
            status = e.status;
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            System.setSecurityManager(oldManager);
        }
        return new CliRun(out.toString(), err.toString(), status);
    }

    private static final class ExitTrapped extends SecurityException {

        private static final long serialVersionUID = 1L;

        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }
}
