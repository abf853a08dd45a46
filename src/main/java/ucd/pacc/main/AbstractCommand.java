/*
 * Runs one command-line command as a fixed sequence: optional debug banner, argument parsing, then
 * the command body, all driven by execute. Subclasses supply parseArguments and doCommand and
 * share the process state, IO factory and a UTF-8 charset held here. The checked failures from
 * either step are reported on stderr with a category label, and the process then exits with status
 * 1.
 */
package ucd.pacc.main;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Objects;

import ucd.pacc.parser.ParseException;
import ucd.pacc.util.IOFactory;

abstract class AbstractCommand {
    
    private final GlobalProcessState globalProcessState;
    
    private final IOFactory ioFactory;
    
    private final Charset charset;
    
    AbstractCommand(GlobalProcessState globalProcessState,
                    IOFactory ioUtil) {

        this.globalProcessState = globalProcessState;
        Objects.requireNonNull(globalProcessState);
        this.ioFactory = ioUtil;
        Objects.requireNonNull(ioUtil);
        
        // UTF-8 is fixed here and handed to subclasses through getCharset, so file output does not
        // depend on the platform default.
        this.charset = Charset.forName("UTF-8");
    }
    
    /**
     * parseArguments runs before doCommand, so doCommand can rely on fields that parsing sets.
     * Unchecked exceptions are not caught here and propagate out of execute.
     */
    public void execute() {
        try {
            printProgramInfo();
            
            parseArguments();
            doCommand();

        } catch (ParseException e) {
            handleException(e, "Parse error");
        
        } catch (IOException e) {
            handleException(e, "IO error");
            
        } catch (GeneralSecurityException e) {
            handleException(e, "Encryption error");
            
        } catch (BadArgumentException e) {
            handleException(e, "Bad command-line argument");
        }        
    }
    
    /**
     * Prints "<label>: <message>", for example "IO error: ..." for an IOException. The stack trace
     * is added only in debug mode, and then the process ends.
     */
    protected void handleException(Exception e, String label) {
        GlobalProcessState gps = getGlobalProcessState();

        PrintStream stderr = gps.getStderr();

        stderr.println(label + ": " + e.getMessage());

        if (isDebug()) {
            e.printStackTrace(stderr);
        }

        // Status 1 is used for every handled failure category alike.
        gps.exit(1);
    }

    protected abstract void doCommand()
        throws ParseException, IOException, GeneralSecurityException;
    
    protected abstract void parseArguments() throws BadArgumentException;
    
    protected GlobalProcessState getGlobalProcessState() {
        return this.globalProcessState;
    }
    
    protected IOFactory getIOFactory() {
        return this.ioFactory;
    }

    protected Charset getCharset() {
        return this.charset;
    }
    
    protected boolean isDebug() {
        return this.getGlobalProcessState().getEnvironment().isDebug();
    }
    
    /**
     * Prints nothing unless the environment's debug flag is set, so normal runs produce no extra
     * stderr output.
     */
    protected void printProgramInfo() {
        GlobalProcessState gps = this.getGlobalProcessState();

        if (this.isDebug()) {
            PrintStream stderr = gps.getStderr();

            ProgramInfo pi = gps.getProgramInfo();

            stderr.printf("program=%s%n", pi.getName());
            stderr.printf("version=%s%n", pi.getVersion());
            stderr.printf("location=%s%n", pi.getLocation());
            stderr.printf("workdir=%s%n", gps.getWorkingDirectory());
        }
    }
}
