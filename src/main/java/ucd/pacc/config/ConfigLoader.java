package ucd.pacc.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import ucd.pacc.util.CryptoUtils;

/**
 * Configuration loader that reads credentials from YAML configuration files.
 * Provides a centralized method for command handlers to retrieve CAC settings
 * from ~/.cac/config.yaml.
 *
 * <p>Priority order for configuration values:
 * <ol>
 *   <li>CLI arguments (highest priority)</li>
 *   <li>Config file values</li>
 * </ol>
 */
public class ConfigLoader {

    private static final String CONFIG_DIR_NAME = ".cac";
    private static final String CONFIG_FILE_NAME = "config.yaml";

    private final Path configFilePath;

    /**
     * Creates a new ConfigLoader with default config file location.
     */
    public ConfigLoader() {
        // The path is resolved once here, so later changes to user.home do not affect this loader.
        this(getDefaultConfigPath());
    }

    /**
     * Creates a new ConfigLoader with custom config file location.
     *
     * @param configFilePath Path to the configuration file
     */
    public ConfigLoader(Path configFilePath) {
        this.configFilePath = configFilePath;
    }

    /**
     * Loads CAC configuration from the config file only.
     *
     * @return CacConfig instance with values from config file, or empty values if file doesn't exist
     */
    public CacConfig load() {
        // No CLI values are set, so every field comes from the file. With no readable file, all
        // fields are null.
        return new CacConfigBuilder().build();
    }

    /**
     * Creates a builder for constructing CacConfig with CLI arguments.
     * CLI values take priority over config file values.
     *
     * @return New CacConfigBuilder instance
     */
    public CacConfigBuilder builder() {
        return new CacConfigBuilder();
    }

    /**
     * Builder for constructing CacConfig instances with CLI arguments.
     */
    public class CacConfigBuilder {
        /**
         * compProcessComponentName and appProcessApplicationName have no setters here, so build()
         * always takes those two from the file.
         */
        private String cliServerUrl;
        private String cliUsername;
        private String cliPassword;
        private String cliComponentName;
        private String cliApplicationName;
        private String cliAppProcessName;
        private String cliCompProcessName;
        private String cliCompProcessComponentName;
        private String cliAppProcessApplicationName;

        public CacConfigBuilder serverUrl(String serverUrl) {
            this.cliServerUrl = serverUrl;
            return this;
        }

        public CacConfigBuilder username(String username) {
            this.cliUsername = username;
            return this;
        }

        public CacConfigBuilder password(String password) {
            this.cliPassword = password;
            return this;
        }

        public CacConfigBuilder componentName(String componentName) {
            this.cliComponentName = componentName;
            return this;
        }

        public CacConfigBuilder applicationName(String applicationName) {
            this.cliApplicationName = applicationName;
            return this;
        }

        public CacConfigBuilder appProcessName(String appProcessName) {
            this.cliAppProcessName = appProcessName;
            return this;
        }

        public CacConfigBuilder compProcessName(String compProcessName) {
            this.cliCompProcessName = compProcessName;
            return this;
        }

        public CacConfig build() {
            // Each call reads the file again, and may rewrite it when it holds a plain-text
            // password.
            return loadWithPriority(
                    cliServerUrl, cliUsername, cliPassword,
                    cliComponentName, cliApplicationName,
                    cliAppProcessName, cliCompProcessName,
                    cliCompProcessComponentName, cliAppProcessApplicationName
            );
        }
    }

    /**
     * Internal method to load and merge configuration from CLI and file.
     * CLI arguments take priority over config file values.
     */
    private CacConfig loadWithPriority(
            String cliServerUrl,
            String cliUsername,
            String cliPassword,
            String cliComponentName,
            String cliApplicationName,
            String cliAppProcessName,
            String cliCompProcessName,
            String cliCompProcessComponentName,
            String cliAppProcessApplicationName) {

        // Load from config file
        Optional<CacConfig> fileConfig = loadFromFile();

        // Use CLI arguments if provided, fall back to config file
        String serverUrl = resolveWithPriority(cliServerUrl,
                fileConfig.map(CacConfig::getServerUrl).orElse(null));
        String username = resolveWithPriority(cliUsername,
                fileConfig.map(CacConfig::getUsername).orElse(null));
        String password = resolveWithPriority(cliPassword,
                fileConfig.map(CacConfig::getPassword).orElse(null));
        String componentName = resolveWithPriority(cliComponentName,
                fileConfig.map(CacConfig::getComponentName).orElse(null));
        String applicationName = resolveWithPriority(cliApplicationName,
                fileConfig.map(CacConfig::getApplicationName).orElse(null));
        String appProcessName = resolveWithPriority(cliAppProcessName,
                fileConfig.map(CacConfig::getAppProcessName).orElse(null));
        String compProcessName = resolveWithPriority(cliCompProcessName,
                fileConfig.map(CacConfig::getCompProcessName).orElse(null));
        String compProcessComponentName = resolveWithPriority(cliCompProcessComponentName,
                fileConfig.map(CacConfig::getCompProcessComponentName).orElse(null));
        String appProcessApplicationName = resolveWithPriority(cliAppProcessApplicationName,
                fileConfig.map(CacConfig::getAppProcessApplicationName).orElse(null));

        // Every field is resolved independently, so one config can mix CLI and file values, e.g. a
        // CLI username with a file password.
        return CacConfig.builder()
                .serverUrl(serverUrl)
                .username(username)
                .password(password)
                .componentName(componentName)
                .applicationName(applicationName)
                .appProcessName(appProcessName)
                .compProcessName(compProcessName)
                .compProcessComponentName(compProcessComponentName)
                .appProcessApplicationName(appProcessApplicationName)
                .build();
    }

    /**
     * Resolves a value using priority order: CLI > config file.
     *
     * @param cliValue CLI argument value (highest priority)
     * @param fileValue Config file value
     * @return Resolved value
     */
    private String resolveWithPriority(String cliValue, String fileValue) {
        // An empty CLI string counts as not provided. An empty file value is returned as it is.
        if (cliValue != null && !cliValue.isEmpty()) {
            return cliValue;
        }
        return fileValue;
    }

    /**
     * Loads configuration from the config file.
     *
     * @return Optional CacConfig, empty if file doesn't exist or can't be read
     */
    public Optional<CacConfig> loadFromFile() {
        // A missing file is normal and gives an empty Optional without any message.
        if (!Files.exists(configFilePath)) {
            // No config file - credentials must be provided via CLI args
            return Optional.empty();
        }

        try {
            // Bytes are decoded with the platform default charset.
            String content = new String(Files.readAllBytes(configFilePath));
            // A file that exists but fails to parse still yields a present Optional, holding
            // whatever fields parseYaml managed to read.
            return Optional.of(parseYaml(content));
        } catch (IOException e) {
            System.err.println("[WARN] Failed to read config file: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Parses YAML configuration content into CacConfig.
     */
    private CacConfig parseYaml(String content) {
        // Expected format:
        // setup:
        //   server-url: ...
        //   username: ...
        //   password: ...
        // component:
        //   name: ...
        // application:
        //   name: ...
        // application-process:
        //   application-name: ...
        //   process-name: ...
        // component-process:
        //   component-name: ...
        //   process-name: ...

        String serverUrl = null;
        String username = null;
        String password = null;
        String componentName = null;
        String applicationName = null;
        String appProcessName = null;
        String compProcessName = null;
        String compProcessComponentName = null;
        String appProcessApplicationName = null;

        // Parse using Jackson's YAML support
        try {
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

            @SuppressWarnings("unchecked")
            Map<String, Object> yaml = mapper.readValue(content, Map.class);

            // Extract setup section
            @SuppressWarnings("unchecked")
            Map<String, String> setup = (Map<String, String>) yaml.get("setup");
            // Sections and values are cast unchecked. A non-string value, such as a numeric
            // password, throws ClassCastException, and fields assigned before that point are kept.
            if (setup != null) {
                serverUrl = setup.get("server-url");
                username = setup.get("username");
                password = setup.get("password");
            }

            // Extract component section
            @SuppressWarnings("unchecked")
            Map<String, String> component = (Map<String, String>) yaml.get("component");
            if (component != null) {
                componentName = component.get("name");
            }

            // Extract application section
            @SuppressWarnings("unchecked")
            Map<String, String> application = (Map<String, String>) yaml.get("application");
            if (application != null) {
                applicationName = application.get("name");
            }

            // Extract component-process section
            @SuppressWarnings("unchecked")
            Map<String, String> componentProcess = (Map<String, String>) yaml.get("component-process");
            if (componentProcess != null) {
                compProcessComponentName = componentProcess.get("component-name");
                compProcessName = componentProcess.get("process-name");
            }

            // Extract application-process section
            @SuppressWarnings("unchecked")
            Map<String, String> applicationProcess = (Map<String, String>) yaml.get("application-process");
            if (applicationProcess != null) {
                appProcessApplicationName = applicationProcess.get("application-name");
                appProcessName = applicationProcess.get("process-name");
            }

            // Handle password decryption
            if (password != null && !password.isEmpty()) {
                // Password handling runs after all sections are read, so a decryption or write
                // failure does not lose the other fields.
                if (CryptoUtils.isEncrypted(password)) {
                    // Decrypt password
                    try {
                        // A failed decrypt nulls the password, so isComplete reports it missing
                        // instead of passing the encrypted text on.
                        password = CryptoUtils.decrypt(password);
                    } catch (Exception e) {
                        System.err.println("[ERROR] Failed to decrypt password: " + e.getMessage());
                        // Drop the unusable password so it is treated as missing
                        password = null;
                    }
                } else {
                    // Plain text password found - encrypt it and update the file
                    System.out.println("[INFO] Found plain text password in config file");
                    // The file is rewritten with the encrypted value, but this method keeps and
                    // returns the plain-text password for the current run.
                    String encryptedPassword = CryptoUtils.encrypt(password);
                    // Write encrypted password back to file
                    updatePasswordInYamlFile(encryptedPassword);
                    System.out.println("[INFO] Password encrypted and saved to config file");
                }
            }

        } catch (IOException e) {
            // Also reached when writing the encrypted password back fails. Values already read,
            // including the plain-text password, are still returned.
            System.err.println("[WARN] Failed to parse YAML config file: " + e.getMessage());
        } catch (Exception e) {
            // Any other failure is only logged, and the fields read before it are kept.
            System.err.println("[WARN] Failed to process config file: " + e.getMessage());
        }

        return CacConfig.builder()
                .serverUrl(serverUrl)
                .username(username)
                .password(password)
                .componentName(componentName)
                .applicationName(applicationName)
                .appProcessName(appProcessName)
                .compProcessName(compProcessName)
                .compProcessComponentName(compProcessComponentName)
                .appProcessApplicationName(appProcessApplicationName)
                .build();
    }

    /**
     * Updates the password in the YAML config file with an encrypted value.
     */
    private void updatePasswordInYamlFile(String encryptedPassword) throws IOException {
        // Re-reads the file instead of reusing the parsed content, so the write starts from the
        // file's current sections.
        if (!Files.exists(configFilePath)) {
            return;
        }

        // Read the current YAML file
        String content = new String(Files.readAllBytes(configFilePath));

        // Parse using Jackson
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

        @SuppressWarnings("unchecked")
        Map<String, Object> yaml = mapper.readValue(content, Map.class);

        // Update the password in the setup section
        @SuppressWarnings("unchecked")
        Map<String, String> setup = (Map<String, String>) yaml.get("setup");
        // Without a setup section nothing is updated, but the file is still written back.
        if (setup != null) {
            setup.put("password", encryptedPassword);
        }

        // Write back to file using the same method as ConfigSetupCommand
        ConfigSetupCommand.writeYamlToFile(configFilePath, yaml);
    }

    /**
     * Gets the configuration file path.
     *
     * @return Path to the configuration file
     */
    public Path getConfigFilePath() {
        return configFilePath;
    }

    /**
     * Gets the default configuration file path.
     * Location: ~/.cac/config.yaml
     *
     * @return Default config file path
     */
    public static Path getDefaultConfigPath() {
        return getConfigDirectory().resolve(CONFIG_FILE_NAME);
    }

    /**
     * Determines the configuration directory under the user's home directory.
     *
     * @return Path to ~/.cac directory
     */
    public static Path getConfigDirectory() {
        // Resolved from the user.home system property on each call.
        String userHome = System.getProperty("user.home");
        return Paths.get(userHome, CONFIG_DIR_NAME);
    }
}
