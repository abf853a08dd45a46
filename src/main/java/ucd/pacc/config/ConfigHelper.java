package ucd.pacc.config;

import ucd.pacc.main.BadArgumentException;
import ucd.pacc.util.ErrorHandler;

/**
 * Helper class for resolving credentials from configuration sources.
 * Provides common credential resolution patterns used across multiple command handlers.
 */
public class ConfigHelper {

    /**
     * Resolves credentials for standard command execution.
     *
     * <p>
     * This method implements the common pattern:
     * </p>
     * <ol>
     * <li>Try to get credentials from command arguments</li>
     * <li>Fall back to config file for values missing from the arguments</li>
     * <li>Validate that all required credentials are present</li>
     * <li>Exit with error if any credentials are missing</li>
     * </ol>
     *
     * @param args Command arguments containing username, password, and server URL
     * @return Complete CAC configuration
     */
    public static CacConfig resolveStandardCredentials(String[] args) {
        // Empty CLI values fall back to the config file, so an empty-string argument does not
        // override a saved credential.
        CacConfig config = getCacConfig(args);

        if (!config.isComplete()) {
            String missing = config.getMissingFields().orElse("unknown fields");
            System.err.println("[ERROR] Missing required credentials: " + missing);
            System.err.println();
            System.err.println("You can provide credentials in two ways (priority order):");
            System.err.println("  1. Command line arguments (current method)");
            System.err.println("  2. Config file: Run 'cac setup' to save credentials");
            System.err.println();
            ErrorHandler.printErrorAndExit("Incomplete configuration");
        }

        return config;
    }

    private static CacConfig getCacConfig(String[] args) {
        ConfigLoader loader = new ConfigLoader();
        // Arguments: [0]=username, [1]=password, [2]=serverUrl
        final int usernameIndex = 0;
        final int passwordIndex = 1;
        final int urlIndex = 2;

        // args must hold at least three entries in this order, otherwise
        // ArrayIndexOutOfBoundsException is thrown. Extra entries are ignored.
        String cliUsername = args[usernameIndex];
        String cliPassword = args[passwordIndex];
        String cliUrl = args[urlIndex];

        // Only the three credentials come from args. The context names are taken from the config
        // file.
        return loader.builder()
                .serverUrl(cliUrl)
                .username(cliUsername)
                .password(cliPassword)
                .build();
    }

    /**
     * Gets CAC configuration with validation.
     *
     * <p>
     * Loads CAC configuration from the config file and validates that all
     * required credentials are present.
     * </p>
     *
     * @return Validated CacConfig
     * @throws BadArgumentException if configuration is incomplete
     */
    public static CacConfig getCacConfig() throws BadArgumentException {
        ConfigLoader loader = new ConfigLoader();
        CacConfig config = loader.load();

        // Unlike resolveStandardCredentials, this reads only the config file and reports
        // incompleteness by throwing.
        if (!config.isComplete()) {
            String missing = config.getMissingFields().orElse("unknown fields");
            throw new BadArgumentException(
                    "Missing credentials: " + missing + "\n" +
                            "Run 'cac setup' to save credentials, or provide them via command line arguments."
            );
        }

        return config;
    }
}
