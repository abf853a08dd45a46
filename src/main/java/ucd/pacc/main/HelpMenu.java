/*
 * Prints the cac command-line help to standard output, one screen per category. main reads only
 * the first argument: it selects the main screen, prints the version, or picks one category
 * screen. Each display method is a fixed sequence of println calls that reads and changes no
 * state, so the screens can be edited or reordered independently. An unrecognised first argument
 * is the only path that writes to standard error and ends the JVM with a nonzero status.
 */
package ucd.pacc.main;

/**
 * Category-based help menu for the cac CLI.
 */
public class HelpMenu {

  /**
   * Only args[0] is examined, so anything after it is ignored: "cac component --help" and "cac
   * component" both reach displayComponentHelp. Every path except the unknown-category branch
   * prints a screen and returns normally.
   */
  public static void main(String[] args) {
    // The length test must come first, because args[0] on an empty array would throw
    // ArrayIndexOutOfBoundsException. The flag comparisons are exact and case-sensitive, so
    // "--HELP" does not match here and falls through to the category switch.
    if (args.length == 0 || args[0].equals("--help") || args[0].equals("-h")) {
      displayMainHelp();
      return;
    }
    // The version flags are checked before category lookup, so "-v" never reaches the switch and
    // is never reported as an unknown category.
    if (args[0].equals("--version") || args[0].equals("-v")) {
      // The version text comes from a new ProgramInfo instance each time and is printed after the
      // literal prefix "cac ".
      System.out.println("cac " + new ProgramInfo().getVersion());
      return;
    }

    // Lowercasing makes category matching case-insensitive, so "Setup" or "SETUP" both select
    // displaySetupHelp. The lowercased form is also what the error message echoes, so "Foo" is
    // reported as "foo".
    String category = args[0].toLowerCase();

    // Each case label must match a category listed in displayMainHelp. Adding a category means
    // adding a case here, a display method, and a line in the main screen, or users will see a
    // category that errors or miss one that works.
    switch (category) {
      case "application":
        displayApplicationHelp();
        break;
      case "component":
        displayComponentHelp();
        break;
      case "environment":
        displayEnvironmentHelp();
        break;
      case "process":
        displayProcessHelp();
        break;
      case "setup":
        displaySetupHelp();
        break;
      // Worked example: "cac --HELP" fails both flag tests, lowercases to "--help", matches no
      // case, prints "Unknown category: --help" to standard error, and exits with status 1.
      default:
        System.err.println("Unknown category: " + category);
        System.err.println("Use 'cac --help' to see available categories.");
        // System.exit ends the JVM here, so no break is needed after it. A caller in the same
        // process cannot catch this as an exception.
        System.exit(1);
    }
  }

  /**
   * Shown when no argument is given or for -h/--help. The category names listed here are the same
   * strings the switch in main accepts, so the two lists must stay in step.
   */
  private static void displayMainHelp() {
    System.out.println("========================================================================");
    // The title sits in a fixed-width box made of literal spaces. Changing the title text means
    // re-padding it so the closing bar still lines up under the border lines.
    System.out.println("|                            CAC MANUAL                               |");
    System.out.println("========================================================================");
    System.out.println();
    // The usage line tells users to add --help after a category, but main never reads that second
    // word. The category name alone selects the screen.
    System.out.println("Usage: cac <category> --help");
    System.out.println("       cac --version");
    System.out.println();
    System.out.println("Available Categories:");
    System.out.println("  application    - Application download/upload commands");
    System.out.println("  component      - Component download/upload commands");
    System.out.println("  environment    - Environment download/upload commands");
    // The "all types" note is backed by displayProcessHelp, which covers generic and external
    // approval processes and points to the component and application screens for the rest.
    System.out.println("  process        - Process download/upload commands (all types)");
    System.out.println("  setup          - Configuration setup commands");
    System.out.println();
    System.out.println("Examples:");
    System.out.println("  cac application --help    # Show application-related commands");
    System.out.println("  cac component --help      # Show component-related commands");
    System.out.println("  cac process --help        # Show all process-related commands");
    System.out.println();
    // Both the long and short forms listed here correspond to the exact strings compared in main.
    // Adding a new alias there needs a matching entry here.
    System.out.println("Options:");
    System.out.println("  --version, -v          - Display the current version of cac");
    System.out.println("  --help, -h             - Display this help menu");
    System.out.println();
    System.out.println("For detailed help on a specific category, use:");
    System.out.println("  cac <category> --help");
    System.out.println();
  }

  /**
   * Selected by the "application" category. Like the other category screens it only prints text
   * and does not check that the listed command names or argument orders are valid.
   */
  private static void displayApplicationHelp() {
    System.out.println("========================================================================");
    System.out.println("|                    APPLICATION COMMANDS                             |");
    System.out.println("========================================================================");
    System.out.println();
    // Download commands are shown in up to three forms. The first passes user, password and server
    // explicitly. The second relies on saved credentials. The third also takes the item name from
    // the saved context, so each form drops leading arguments.
    System.out.println("* Download an application:");
    System.out.println("    download-application <username> <password> <server-url> <application-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-application myuser mypassword https://url:8443 myApp myApp.json");
    System.out.println();
    System.out.println("    With saved credentials (application name as argument):");
    System.out.println("    download-application <application-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-application myApp myApp.json");
    System.out.println();
    System.out.println("    With saved credentials AND application name in context:");
    System.out.println("    download-application <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-application myApp.json");
    // Ties the shortest download form to the setup screen. The flag named here must match one
    // documented in displaySetupHelp, or users are sent to an option that screen does not
    // describe.
    System.out.println("    (Set application context first: cac setup --application myApp)");
    System.out.println();
    System.out.println("* Upload an application:");
    System.out.println("    upload-application <username> <password> <server-url> <input-file>.<json|yaml>");
    System.out.println("    Example: ./upload-application myuser mypassword https://url:8443 myApp.json");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    upload-application <input-file>.<json|yaml>");
    System.out.println("    Example: ./upload-application myApp.json");
    System.out.println();
    // The two-space indent, rather than the four-space indent used under each command, sets this
    // note apart as applying to the application upload just above, not to a single syntax line.
    System.out.println("  IMPORTANT - Component Linking/Unlinking:");
    System.out.println("  - Components can be linked/unlinked via the 'components' field");
    System.out.println("  - Components must already exist before linking");
    // The escaped quotes print literal double quotes, so users see the exact JSON form of the
    // field: a single string whose names are separated by commas.
    System.out.println("  - Use comma-separated list: \"components\": \"Component1, Component2\"");
    System.out.println();
    // Process downloads need both the process name and its parent application. In the
    // saved-context forms the parent, and then the process name too, come from context set by the
    // flags in the line after the examples.
    System.out.println("* Download an application process:");
    System.out.println("    download-application-process <username> <password> <server-url> <process-name> <application-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-application-process myuser mypass https://url:8443 myProcess myApp myProcess.json");
    System.out.println();
    System.out.println("    With saved credentials (process name as argument, parent from context):");
    System.out.println("    download-application-process <process-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-application-process myProcess myProcess.json");
    System.out.println();
    System.out.println("    With saved credentials AND process context (all from context):");
    System.out.println("    download-application-process <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-application-process myProcess.json");
    System.out.println("    (Set context first: cac setup --app-process-name myProcess --app-process-application myApp)");
    System.out.println();
    System.out.println("* Download all processes for an application:");
    // The "-all" variant takes a bare format word (json or yaml) rather than an output file name,
    // unlike the single-item downloads.
    System.out.println("    download-application-process-all <username> <password> <server-url> <application-name> <output-file-type(json/yaml)>");
    System.out.println("    Example: ./download-application-process-all myuser mypass https://url:8443 myApp yaml");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    download-application-process-all <application-name> <output-file-type(json/yaml)>");
    System.out.println("    Example: ./download-application-process-all myApp yaml");
    System.out.println();
    System.out.println("* Upload an application process:");
    // The square brackets mark the trailing comments argument as optional. It is the only optional
    // argument on the application screen.
    System.out.println("    upload-application-process <username> <password> <server-url> <input-file>.<json|yaml> [<comments>]");
    System.out.println("    Example: ./upload-application-process myuser mypass https://url:8443 myProcess.json");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    upload-application-process <input-file>.<json|yaml> [<comments>]");
    System.out.println("    Example: ./upload-application-process myProcess.json");
    System.out.println();
    // Template process commands are listed in the full-credential form only, with no
    // saved-credential variant and no example, unlike the entries above.
    System.out.println("* Download an application template process:");
    System.out.println("    download-application-template-process <username> <password> <server-url> <process-name> <template-name> <output-file>.<json|yaml>");
    System.out.println();
    System.out.println("* Upload an application template process:");
    System.out.println("    upload-application-template-process <username> <password> <server-url> <input-file>.<json|yaml> [<comments>]");
    System.out.println();
  }

  /**
   * Selected by the "component" category. It mirrors the application screen's structure, with
   * extra entries for component templates.
   */
  private static void displayComponentHelp() {
    System.out.println("========================================================================");
    System.out.println("|                    COMPONENT COMMANDS                               |");
    System.out.println("========================================================================");
    System.out.println();
    // Same three-form layout as the application download: explicit credentials, then saved
    // credentials, then saved credentials plus a component name from context.
    System.out.println("* Download a component:");
    System.out.println("    download-component <username> <password> <server-url> <component-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-component myuser mypassword https://url:8443 myComponent myComponent.json");
    System.out.println();
    System.out.println("    With saved credentials (component name as argument):");
    System.out.println("    download-component <component-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-component myComponent myComponent.json");
    System.out.println();
    System.out.println("    With saved credentials AND component name in context:");
    System.out.println("    download-component <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-component myComponent.json");
    System.out.println("    (Set component context first: cac setup --component myComponent)");
    System.out.println();
    System.out.println("* Upload a component:");
    System.out.println("    upload-component <username> <password> <server-url> <input-file>.<json|yaml>");
    System.out.println("    Example: ./upload-component myuser mypassword https://url:8443 myComponent.json");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    upload-component <input-file>.<json|yaml>");
    System.out.println("    Example: ./upload-component myComponent.json");
    System.out.println();
    System.out.println("* Download a component process:");
    System.out.println("    download-component-process <username> <password> <server-url> <process-name> <component-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-component-process myuser mypass https://url:8443 myProcess myComponent myProcess.yaml");
    System.out.println();
    System.out.println("    With saved credentials (process name as argument, parent from context):");
    System.out.println("    download-component-process <process-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-component-process myProcess myProcess.yaml");
    System.out.println();
    System.out.println("    With saved credentials AND process context (all from context):");
    System.out.println("    download-component-process <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-component-process myProcess.yaml");
    // The context flags here pair with the "--comp-process-*" entries on the setup screen. The
    // application screen uses the parallel "--app-process-*" pair.
    System.out.println("    (Set context first: cac setup --comp-process-name myProcess --comp-process-component myComponent)");
    System.out.println();
    // As on the application screen, the "-all" form takes the output type word instead of a file
    // name.
    System.out.println("* Download all processes for a component:");
    System.out.println("    download-component-process-all <username> <password> <server-url> <component-name> <output-file-type(json/yaml)>");
    System.out.println("    Example: ./download-component-process-all myuser mypass https://url:8443 myComponent yaml");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    download-component-process-all <component-name> <output-file-type(json/yaml)>");
    System.out.println("    Example: ./download-component-process-all myComponent yaml");
    System.out.println();
    System.out.println("* Upload a component process:");
    System.out.println("    upload-component-process <username> <password> <server-url> <input-file>.<json|yaml> [<comments>]");
    System.out.println("    Example: ./upload-component-process myuser mypass https://url:8443 myProcess.yaml");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    upload-component-process <input-file>.<json|yaml> [<comments>]");
    System.out.println("    Example: ./upload-component-process myProcess.yaml");
    System.out.println();
    // Component templates get both the explicit and the saved-credential forms, with examples,
    // unlike the template process entries below them.
    System.out.println("* Download a component template:");
    System.out.println("    download-component-template <username> <password> <server-url> <component-template-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-component-template myuser mypassword https://url:8443 myTemplate myTemplate.json");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    download-component-template <component-template-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-component-template myTemplate myTemplate.json");
    System.out.println();
    System.out.println("* Upload a component template:");
    System.out.println("    upload-component-template <username> <password> <server-url> <input-file>.<json|yaml>");
    System.out.println("    Example: ./upload-component-template myuser mypassword https://url:8443 myTemplate.json");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    upload-component-template <input-file>.<json|yaml>");
    System.out.println("    Example: ./upload-component-template myTemplate.json");
    System.out.println();
    // Template process commands again appear only in the full-credential form, with the optional
    // comments argument on upload.
    System.out.println("* Download a component template process:");
    System.out.println("    download-component-template-process <username> <password> <server-url> <process-name> <template-name> <output-file>.<json|yaml>");
    System.out.println();
    System.out.println("* Upload a component template process:");
    System.out.println("    upload-component-template-process <username> <password> <server-url> <input-file>.<json|yaml> [<comments>]");
    System.out.println();
  }

  /**
   * Selected by the "environment" category. Its argument lists differ from the other screens
   * because an environment is addressed through its parent application.
   */
  private static void displayEnvironmentHelp() {
    System.out.println("========================================================================");
    System.out.println("|                    ENVIRONMENT COMMANDS                             |");
    System.out.println("========================================================================");
    System.out.println();
    System.out.println("* Download an environment:");
    // Downloading needs both the environment name and its application name, in that order, before
    // the output file.
    System.out.println("    download-environment <username> <password> <server-url> <environment-name> <application-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-environment myuser mypass https://url:8443 myEnv myApp myEnv.json");
    System.out.println();
    System.out.println("    With saved credentials:");
    // Even with saved credentials, the download form still takes both names as arguments. No
    // context-only form is listed for environments.
    System.out.println("    download-environment <environment-name> <application-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-environment myEnv myApp myEnv.json");
    System.out.println();
    System.out.println("* Upload an environment:");
    // The explicit upload form takes the application name before the input file, but the
    // saved-credential form below lists only the file.
    System.out.println("    upload-environment <username> <password> <server-url> <application-name> <input-file>.<json|yaml>");
    System.out.println("    Example: ./upload-environment myuser mypass https://url:8443 myApp myEnv.json");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    upload-environment <input-file>.<json|yaml>");
    System.out.println("    Example: ./upload-environment myEnv.json");
    System.out.println();
    // The indented note explains why the application name appears in the download and explicit
    // upload syntax above it.
    System.out.println("  NOTE: Environments belong to applications (parent-child relationship)");
    System.out.println("  They are created under a specific application.");
    System.out.println();
    // The environment template download needs the application template name before the environment
    // template name, mirroring the parent-child order of the environment commands.
    System.out.println("* Download an environment template:");
    System.out.println("    download-environment-template <username> <password> <server-url> <application-template-name> <environment-template-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-environment-template myuser mypass https://url:8443 myAppTemplate myEnvTemplate myEnvTemplate.json");
    System.out.println();
    // Only the upload side of environment templates lists a saved-credential form. The download
    // above shows just the explicit one.
    System.out.println("* Upload an environment template:");
    System.out.println("    upload-environment-template <username> <password> <server-url> <input-file>.<json|yaml>");
    System.out.println("    Example: ./upload-environment-template myuser mypass https://url:8443 myEnvTemplate.json");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    upload-environment-template <input-file>.<json|yaml>");
    System.out.println("    Example: ./upload-environment-template myEnvTemplate.json");
    System.out.println();
  }

  /**
   * Selected by the "process" category. It covers process kinds that have no parent item and
   * cross-references the screens that list parented processes.
   */
  private static void displayProcessHelp() {
    System.out.println("========================================================================");
    System.out.println("|                    PROCESS COMMANDS                                 |");
    System.out.println("========================================================================");
    System.out.println();
    // The all-capitals subheadings split this screen into groups, unlike the other category
    // screens, which list their commands in one flat run.
    System.out.println("GENERIC PROCESSES:");
    System.out.println();
    System.out.println("* Download a generic process:");
    System.out.println("    download-generic-process <username> <password> <server-url> <process-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-generic-process myuser mypass https://url:8443 myProcess myProcess.json");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    download-generic-process <process-name> <output-file>.<json|yaml>");
    System.out.println("    Example: ./download-generic-process myProcess myProcess.json");
    System.out.println();
    // The generic "-all" form takes only the output type, because no parent name is involved.
    System.out.println("* Download all generic processes:");
    System.out.println("    download-generic-process-all <username> <password> <server-url> <output-file-type(json/yaml)>");
    System.out.println("    Example: ./download-generic-process-all myuser mypass https://url:8443 json");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    download-generic-process-all <output-file-type(json/yaml)>");
    System.out.println("    Example: ./download-generic-process-all json");
    System.out.println();
    System.out.println("* Upload a generic process:");
    System.out.println("    upload-generic-process <username> <password> <server-url> <input-file>.<json|yaml> [<comments>]");
    System.out.println("    Example: ./upload-generic-process myuser mypass https://url:8443 myProcess.json");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    upload-generic-process <input-file>.<json|yaml> [<comments>]");
    System.out.println("    Example: ./upload-generic-process myProcess.json");
    System.out.println();
    // External approval commands are listed without examples and have no "-all" variant on this
    // screen.
    System.out.println("EXTERNAL APPROVAL PROCESSES:");
    System.out.println();
    System.out.println("* Download an external approval process:");
    System.out.println("    download-external-approval-process <username> <password> <server-url> <process-name> <output-file>.<json|yaml>");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    download-external-approval-process <process-name> <output-file>.<json|yaml>");
    System.out.println();
    System.out.println("* Upload an external approval process:");
    System.out.println("    upload-external-approval-process <username> <password> <server-url> <input-file>.<json|yaml> [<comments>]");
    System.out.println();
    System.out.println("    With saved credentials:");
    System.out.println("    upload-external-approval-process <input-file>.<json|yaml> [<comments>]");
    System.out.println();
    // Component and application processes are deliberately not repeated here. These lines direct
    // users to the screens that document them, so the category names must stay valid switch cases
    // in main.
    System.out.println("For component and application processes, use:");
    System.out.println("  cac component --help");
    System.out.println("  cac application --help");
    System.out.println();
  }

  /**
   * Selected by the "setup" category. The text documents flags of a configuration command that
   * this class does not parse, so editing it changes only what users read.
   */
  private static void displaySetupHelp() {
    System.out.println("========================================================================");
    System.out.println("|                    CONFIGURATION COMMANDS                           |");
    System.out.println("========================================================================");
    System.out.println();
    // The initial form is the only one marked as needing all three credentials. The optional name
    // flags may be added to it.
    System.out.println("INITIAL SETUP (Create Configuration):");
    System.out.println("* Create a new configuration with all required credentials:");
    System.out.println("    cac setup --server-url <url> --user <username> --pass <password> [--application <application-name>] [--component <component-name>]");
    System.out.println("    Example: cac setup --server-url https://url:8443 --user myuser --pass mypass");
    System.out.println("    Example with component: cac setup --server-url https://url:8443 --user myuser --pass mypass --component myComponent");
    System.out.println("    Example with application: cac setup --server-url https://url:8443 --user myuser --pass mypass --application myApp");
    System.out.println();
    // Every flag in the partial form is bracketed, meaning any subset may be given. The examples
    // that follow show single-field and multi-field updates.
    System.out.println("UPDATE CONFIGURATION (Partial Update):");
    System.out.println("* Update specific fields without providing all credentials:");
    System.out.println("    cac setup [--server-url <url>] [--user <username>] [--pass <password>] [--application <name>] [--component <name>]");
    System.out.println();
    System.out.println("  Update password only:");
    System.out.println("    cac setup --pass newPassword");
    System.out.println();
    System.out.println("  Update username and password:");
    System.out.println("    cac setup --user newuser --pass newpass");
    System.out.println();
    System.out.println("  Update server URL:");
    System.out.println("    cac setup --server-url https://newurl:8443");
    System.out.println();
    System.out.println("  Update component name:");
    System.out.println("    cac setup --component myComponent");
    System.out.println();
    System.out.println("  Update application name:");
    System.out.println("    cac setup --application myApp");
    System.out.println();
    System.out.println("  Update multiple fields:");
    System.out.println("    cac setup --pass newpass --component myComponent --application myApp");
    System.out.println();
    // Each process context flag is shown paired with its parent flag, matching the notes below
    // that process and parent names are given separately.
    System.out.println("PROCESS CONTEXT:");
    System.out.println("* Set component process context (process name and its parent component):");
    System.out.println("    cac setup --comp-process-name <process-name> --comp-process-component <component-name>");
    System.out.println("    Example: cac setup --comp-process-name InstallProcess --comp-process-component MyComp");
    System.out.println();
    System.out.println("* Set application process context (process name and its parent application):");
    System.out.println("    cac setup --app-process-name <process-name> --app-process-application <application-name>");
    System.out.println("    Example: cac setup --app-process-name DeployProcess --app-process-application MyApp");
    System.out.println();
    // The management flags take no values, unlike the setup flags above.
    System.out.println("MANAGEMENT COMMANDS:");
    System.out.println("* Show current configuration:");
    System.out.println("    cac setup --show");
    System.out.println();
    System.out.println("* Clear configuration (delete config file):");
    System.out.println("    cac setup --clear");
    System.out.println();
    System.out.println("* Show help:");
    System.out.println("    cac setup --help");
    System.out.println();
    // These notes are printed text only. This method reads no file and checks none of the
    // behaviour they describe.
    System.out.println("NOTES:");
    System.out.println("  - Configuration is stored in ~/.cac/config.yaml");
    System.out.println("  - Passwords are encrypted automatically for security");
    System.out.println("  - Initial setup requires all three credentials (server-url, user, pass)");
    System.out.println("  - Partial updates preserve existing values for unprovided fields");
    System.out.println("  - Application and component names are optional and can be set/updated anytime");
    System.out.println("  - Process names and parent names (component/application) are always provided separately");
    System.out.println();
    // The list states that command-line flags take precedence over stored values, with the config
    // file as the fallback.
    System.out.println("CONFIGURATION PRIORITY (high to low):");
    System.out.println("  1. CLI flags (--server-url, --user, --pass, --application, --component, --app-process-name, --comp-process-name, etc.)");
    System.out.println("  2. Config file (~/.cac/config.yaml)");
    System.out.println();
  }
}
