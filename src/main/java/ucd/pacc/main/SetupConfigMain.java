/*
 * Entry point for the cac setup command. It turns command-line flags into up to nine configuration
 * values and hands them to ConfigSetupCommand.execute, which applies them. A lone --show, --clear
 * or --help, or its short form, is handled before any flag parsing and returns at once. Any other
 * input goes through parseArguments, which returns a fixed-position array that main unpacks by
 * index. At least one non-empty value must be given before execute is called, and fields left out
 * are passed on as null.
 */
package ucd.pacc.main;

import ucd.pacc.config.ConfigSetupCommand;
import ucd.pacc.util.ErrorHandler;

/**
 * Main class for cac setup command - calls ConfigSetupCommand.
 * Sets up CAC tool configuration.
 * 
 * Usage:
 *   cac setup --server-url https://ucd.example.com:8443 --user admin --pass secret
 *   cac setup --url https://ucd.example.com:8443 --username admin --password secret
 *   cac setup --app MyApp --comp MyComp
 *   cac setup --show
 *   cac setup --clear
 */
public class SetupConfigMain {
    
    /**
     * The short forms -s, -c and -h are recognised only as the sole argument. Combined with other
     * flags, as in --show --user admin, they fall through to parseArguments and are reported there
     * as unknown arguments.
     */
    public static void main(String[] args) {
        // Handle special commands 
        if (args.length == 0) {
            // With no arguments at all the usage text is printed and the process exits with status
            // 1. An explicit --help prints the same text but returns normally.
            printUsage();
            System.exit(1);
        }
        
        // A single argument that is not one of the three special words, such as a lone --pass,
        // goes on to the parser, which reports the missing value.
        if (args.length == 1) {
            if ("--show".equals(args[0]) || "-s".equals(args[0])) {
                // Show and clear are handed entirely to ConfigSetupCommand and return, so no flag
                // parsing or field check happens for them.
                ConfigSetupCommand.displayCurrentConfig();
                return;
            }
            if ("--clear".equals(args[0]) || "-c".equals(args[0])) {
                ConfigSetupCommand.clearConfig();
                return;
            }
            if ("--help".equals(args[0]) || "-h".equals(args[0])) {
                printUsage();
                return;
            }
        }
        
        // Parse CLI arguments
        String[] parsedArgs = parseArguments(args);
        // The unpacking depends on the positions fixed by parseArguments, where componentName is
        // at index 3 and applicationName at index 4. Both sides must change together, or values
        // land in the wrong field.
        String serverUrl = parsedArgs[0];
        String username = parsedArgs[1];
        String password = parsedArgs[2];
        String componentName = parsedArgs[3];
        String applicationName = parsedArgs[4];
        String appProcessName = parsedArgs[5];
        String compProcessName = parsedArgs[6];
        String compProcessComponentName = parsedArgs[7];
        String appProcessApplicationName = parsedArgs[8];
        
        // Check if at least one field is provided
        boolean hasAnyField = (serverUrl != null && !serverUrl.isEmpty()) ||
                              (username != null && !username.isEmpty()) ||
                              (password != null && !password.isEmpty()) ||
                              (componentName != null && !componentName.isEmpty()) ||
                              (applicationName != null && !applicationName.isEmpty()) ||
                              (appProcessName != null && !appProcessName.isEmpty()) ||
                              (compProcessName != null && !compProcessName.isEmpty()) ||
                              (compProcessComponentName != null && !compProcessComponentName.isEmpty()) ||
                              (appProcessApplicationName != null && !appProcessApplicationName.isEmpty());
        
        // An empty string counts as not provided, so cac setup --user "" is rejected here. If
        // another field is set, though, an empty value still reaches execute as an empty string
        // rather than null.
        if (!hasAnyField) {
            ErrorHandler.printErrorAndExit("At least one of --server-url, --user, --pass, --application, --component, --app-process-name, --comp-process-name, --comp-process-component, or --app-process-application must be provided");
        }
        
        // Call the setup command (handles partial updates and process contexts)
        ConfigSetupCommand.execute(serverUrl, username, password, componentName,
                                   applicationName, appProcessName, compProcessName,
                                   compProcessComponentName, appProcessApplicationName);
    }
    
    /**
     * Parses command line arguments into individual components.
     * Returns array: [serverUrl, username, password, componentName, applicationName, 
     *                 appProcessName, compProcessName, compProcessComponentName, appProcessApplicationName]
     */
    private static String[] parseArguments(String[] args) {
        // Every field starts as null, so a flag that is never given stays null, which the check in
        // main treats as not provided.
        String serverUrl = null;
        String username = null;
        String password = null;
        String componentName = null;
        String applicationName = null;
        String appProcessName = null;
        String compProcessName = null;
        String compProcessComponentName = null;
        String appProcessApplicationName = null;
        
        // Each recognised flag takes the following token as its value through args[++i], so the
        // loop skips over it. For example, --user admin --app MyApp reads username from index 1
        // and applicationName from index 3, and the loop then ends. The next token is taken as
        // typed even if it looks like a flag, so --user --pass stores the text --pass as the
        // username. A repeated flag overwrites the earlier value.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            
            if ("--server-url".equals(arg) || "--url".equals(arg)) {
                // This bound check covers a flag given as the last token, which has no value after
                // it; the same guard is repeated for every flag below.
                if (i + 1 < args.length) {
                    serverUrl = args[++i];
                } else {
                    // The message names the flag exactly as typed, so --url and --server-url
                    // produce different texts.
                    ErrorHandler.printErrorAndExit("Missing value for " + arg);
                }
            } else if ("--user".equals(arg) || "--username".equals(arg)) {
                if (i + 1 < args.length) {
                    username = args[++i];
                } else {
                    ErrorHandler.printErrorAndExit("Missing value for " + arg);
                }
            } else if ("--pass".equals(arg) || "--password".equals(arg)) {
                if (i + 1 < args.length) {
                    password = args[++i];
                } else {
                    ErrorHandler.printErrorAndExit("Missing value for " + arg);
                }
            } else if ("--application".equals(arg) || "--app".equals(arg)) {
                if (i + 1 < args.length) {
                    applicationName = args[++i];
                } else {
                    ErrorHandler.printErrorAndExit("Missing value for " + arg);
                }
            } else if ("--component".equals(arg) || "--comp".equals(arg)) {
                if (i + 1 < args.length) {
                    componentName = args[++i];
                } else {
                    ErrorHandler.printErrorAndExit("Missing value for " + arg);
                }
            } else if ("--app-process-name".equals(arg)) {
                if (i + 1 < args.length) {
                    appProcessName = args[++i];
                } else {
                    ErrorHandler.printErrorAndExit("Missing value for " + arg);
                }
            } else if ("--comp-process-name".equals(arg)) {
                if (i + 1 < args.length) {
                    compProcessName = args[++i];
                } else {
                    ErrorHandler.printErrorAndExit("Missing value for " + arg);
                }
            } else if ("--comp-process-component".equals(arg)) {
                if (i + 1 < args.length) {
                    compProcessComponentName = args[++i];
                } else {
                    ErrorHandler.printErrorAndExit("Missing value for " + arg);
                }
            } else if ("--app-process-application".equals(arg)) {
                if (i + 1 < args.length) {
                    appProcessApplicationName = args[++i];
                } else {
                    ErrorHandler.printErrorAndExit("Missing value for " + arg);
                }
            } else {
                // Any token that is not a known flag is reported as unknown, including a stray
                // value or a word such as --show mixed with other flags.
                ErrorHandler.printErrorAndExit("Unknown argument: " + arg);
            }
        }
        
        return new String[]{serverUrl, username, password, componentName, applicationName, 
                           appProcessName, compProcessName, compProcessComponentName, appProcessApplicationName};
    }
    
    /**
     * Only prints the help text to standard output; the caller decides whether to exit and with
     * what status.
     */
    private static void printUsage() {
        System.out.println("CAC Configuration Setup");
        System.out.println();
        System.out.println("Usage:");
        System.out.println("cac setup --server-url <url> --user <username> --pass <password> [--application <name>] [--component <name>]  (Initial setup)");
        System.out.println("cac setup [--server-url <url>] [--user <username>] [--pass <password>] [--application <name>] [--component <name>]  (Partial update)");
        System.out.println("cac setup --comp-process-name <name> --comp-process-component <component>  (Set component process context)");
        System.out.println("cac setup --app-process-name <name> --app-process-application <application>  (Set application process context)");
        System.out.println("cac setup --show");
        System.out.println("cac setup --clear");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  --server-url, --url      Server URL (e.g., https://ucd.example.com:8443)");
        System.out.println("  --user, --username       Username for authentication");
        System.out.println("  --pass, --password       Password for authentication");
        System.out.println("  --application, --app     Application name for context");
        System.out.println("  --component, --comp      Component name for context");
        System.out.println("  --app-process-name       Application process name for context");
        System.out.println("  --app-process-application  Application name for application process context");
        System.out.println("  --comp-process-name      Component process name for context");
        System.out.println("  --comp-process-component   Component name for component process context");
        System.out.println("  --show, -s               Display current configuration");
        System.out.println("  --clear, -c              Delete configuration file");
        System.out.println("  --help, -h               Show this help message");
        System.out.println();
        System.out.println("Behavior:");
        System.out.println("  - Initial setup: Credentials (server-url, user, pass) are required");
        System.out.println("  - Partial update: Provide one or more fields to update, others retain existing values");
        System.out.println("  - Application and component names are optional and can be set/updated anytime");
        System.out.println("  - Process names and parent names (component/application) are always provided separately");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("cac setup --url https://ucd.example.com:8443 --user admin --pass secret  (Initial setup)");
        System.out.println("cac setup --pass newPassword  (Update only password)");
        System.out.println("cac setup --user newUser --pass newPass  (Update username and password)");
        System.out.println("cac setup --application MyApp  (Update only application name)");
        System.out.println("cac setup --component MyComponent  (Update only component name)");
        System.out.println("cac setup --pass newPass --application MyApp --component MyComp  (Update multiple fields)");
        System.out.println("cac setup --app-process-name DeployProcess --app-process-application MyApp  (Set application process context)");
        System.out.println("cac setup --comp-process-name InstallProcess --comp-process-component MyComp  (Set component process context)");
        System.out.println("cac setup --show  (Display current configuration)");
        System.out.println();
        System.out.println("Configuration Priority (high to low):");
        System.out.println("  1. CLI flags (--server-url, --user, --pass, --application, --component, --app-process-name, --comp-process-name, etc.)");
        System.out.println("  2. Config file (~/.cac/config.yaml)");
        System.out.println();
        System.out.println("Security:");
        System.out.println("  Config file is stored at ~/.cac/config.yaml with 600 permissions");
        System.out.println("  Passwords are encrypted automatically");
        System.out.println("  Never commit this file to version control");
    }
}
