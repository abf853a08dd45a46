package ucd.pacc.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import ucd.pacc.util.CryptoUtils;
import ucd.pacc.util.ErrorHandler;

/**
 * Handles the setup/configuration command for CAC CLI.
 * 
 * <p>This command allows users to:
 * <ul>
 *   <li>Initial setup: Run first time to configure credentials</li>
 *   <li>Update existing config: Run again to update specific fields</li>
 *   <li>View current config: display current settings</li>
 * </ul>
 * 
 * <p>The password is encrypted before saving to the config file.
 * 
 */
public class ConfigSetupCommand {
    
	private boolean isFirstTimeSetup;
	private String finalServerUrl;
	private String finalUsername;
	private String finalComponentName = null;
	private String finalApplicationName = null;
	private String finalAppProcessName = null;
	private String finalCompProcessName = null;
	private String finalCompProcessComponentName = null;
	private String finalAppProcessApplicationName = null;
	private String finalPassword;
	private final Path configFile = ConfigLoader.getDefaultConfigPath();
	
	/**
	 * Private constructor to initialize the provided values.
	 */
	private ConfigSetupCommand(String serverUrl, String username, String componentName,
			String applicationName, String appProcessName, String compProcessName,
			String compProcessComponentName, String appProcessApplicationName) {
		
		this.finalServerUrl = serverUrl;
		this.finalUsername = username;
		this.finalComponentName = componentName;
		this.finalApplicationName = applicationName;
		this.finalAppProcessName = appProcessName;
		this.finalCompProcessName = compProcessName;
		this.finalCompProcessComponentName = compProcessComponentName;
		this.finalAppProcessApplicationName = appProcessApplicationName;
	}
	
	/**
	 * Executes the setup command to configure or update CAC credentials.
	 * 
	 * @param serverUrl the server URL (optional for updates)
	 * @param username the username (optional for updates)
	 * @param password the plain text password (optional for updates, will be encrypted)
	 */
	public static void execute(String serverUrl, String username, String password
		, String componentName, String applicationName, String appProcessName
		, String compProcessName, String compProcessComponentName, String appProcessApplicationName) {
		// The constructor pre-fills the final* fields with the raw arguments. resolveFinalValues
		// reads those fields rather than its own parameters, so the values must be stored before
		// setup runs.
		ConfigSetupCommand configSetupCommand = new ConfigSetupCommand(serverUrl, username,
			componentName, applicationName, appProcessName, compProcessName,
			compProcessComponentName, appProcessApplicationName);
		configSetupCommand.setup(serverUrl, username, password, componentName, applicationName, appProcessName, compProcessName, compProcessComponentName, appProcessApplicationName);
	}
	
	/**
	 * Core setup logic that processes configuration parameters and saves to file.
	 * Each step is delegated to a private helper method.
	 * 
	 * @param serverUrl the server URL (optional for updates)
	 * @param username the username (optional for updates)
	 * @param password the password (optional for updates)
	 */
	private void setup(String serverUrl, String username, String password
		, String componentName, String applicationName, String appProcessName
		, String compProcessName, String compProcessComponentName, String appProcessApplicationName) {
		// Load existing configuration if it exists
		Optional<CacConfig> existingConfigOptional = new ConfigLoader().loadFromFile();
		// This flag also picks the message in reportSuccess and decides whether the
		// mandatory-argument check and directory creation run.
		isFirstTimeSetup = !existingConfigOptional.isPresent();
		CacConfig existingConfig = null;
		// Determine final values (use provided or keep existing)
		if (!isFirstTimeSetup) {
			existingConfig = existingConfigOptional.get();
			// Existing configuration found - this is an update operation
	        String [] finalValues = resolveFinalValues(password, existingConfig);
	        this.finalServerUrl = finalValues[0];
	        this.finalUsername = finalValues[1];
	        this.finalPassword = finalValues[2];
	        this.finalComponentName = finalValues[3];
	        this.finalApplicationName = finalValues[4];
	        this.finalAppProcessName = finalValues[5];
	        this.finalCompProcessName = finalValues[6];
	        this.finalCompProcessComponentName = finalValues[7];
	        this.finalAppProcessApplicationName = finalValues[8];
		} else {
			// This check runs before encryption, so a missing password is reported as "password is
			// required for initial setup" rather than as an encryption failure. Optional fields
			// keep whatever was passed, including null, and writeConfigFile leaves their sections
			// out.
			validateMandatoryArgsForInitialSetupProvided(serverUrl, username, password);
			// Encrypt the password for secure storage
			this.finalPassword = encryptPassword(password);
			
			// Create config directory if it doesn't exist
			createConfigDirectory();
		}
		
		// Save configuration to file
		saveConfigFile(finalServerUrl, finalUsername, finalPassword, finalComponentName, finalApplicationName, finalAppProcessName, finalCompProcessName, finalCompProcessComponentName, finalAppProcessApplicationName);
		
		// Set secure file permissions (chmod 600 equivalent)
		setSecurePermissions();
		
		// Report success with details
		reportSuccess(serverUrl, username, password, componentName, applicationName, appProcessName, compProcessName, compProcessComponentName, appProcessApplicationName);
	}
	
	/**
	 * Resolves final configuration values by merging provided values with existing config.
	 * For each field: use provided value if not null/empty, otherwise use existing value.
	 * 
	 * @param password provided password (may be null/empty)
	 * @param existingConfig existing configuration to use as fallback
	 * @return array containing [finalServerUrl, finalUsername, finalPassword, finalComponentName,
	 *         finalApplicationName, finalAppProcessName, finalCompProcessName,
	 *         finalCompProcessComponentName, finalAppProcessApplicationName]
	 */
	private String[] resolveFinalValues(String password, CacConfig existingConfig) {
		
		// Null and empty are treated alike, so passing "" keeps the stored value. An update cannot
		// clear a field this way.
		if(finalServerUrl == null || finalServerUrl.isEmpty()) {
			finalServerUrl = existingConfig.getServerUrl();
		}
		
		if(finalUsername == null || finalUsername.isEmpty()) {
			finalUsername = existingConfig.getUsername();
		}
		
		// The password comes in as a parameter because the constructor never sets finalPassword.
		// A newly supplied password is encrypted. The stored one comes back from the loader
		// decrypted, so it is encrypted again before it is written back.
		if(password != null && !password.isEmpty()) {
			finalPassword = encryptPassword(password);
		} else {
			String storedPassword = existingConfig.getPassword();
			finalPassword = storedPassword == null || storedPassword.isEmpty() ? storedPassword : encryptPassword(storedPassword);
		}
		
		// Component settings
		if (finalComponentName == null || finalComponentName.isEmpty()) {
			finalComponentName = existingConfig.getComponentName();
		}
			
		// Application settings
		if (finalApplicationName == null || finalApplicationName.isEmpty()) {
			finalApplicationName = existingConfig.getApplicationName();
		}
		
		// Application process settings
		if (finalAppProcessName == null || finalAppProcessName.isEmpty()) {
			finalAppProcessName = existingConfig.getAppProcessName();
		}
		
		// Component process settings
		if (finalCompProcessName == null || finalCompProcessName.isEmpty()) {
			finalCompProcessName = existingConfig.getCompProcessName();
		}
		
		// Component process settings
		if (finalCompProcessComponentName == null || finalCompProcessComponentName.isEmpty()) {
			finalCompProcessComponentName = existingConfig.getCompProcessComponentName();
		}
		
		// Application process settings
		if (finalAppProcessApplicationName == null || finalAppProcessApplicationName.isEmpty()) {
			finalAppProcessApplicationName = existingConfig.getAppProcessApplicationName();
		}
		
		// The order here is the contract with setup: url, user, password, component, application,
		// app process, comp process, comp-process component, app-process application.
		return new String[] {finalServerUrl, finalUsername, finalPassword, finalComponentName, finalApplicationName, finalAppProcessName, finalCompProcessName, finalCompProcessComponentName, finalAppProcessApplicationName};
	}

	/**
	 * Validates that all mandatory arguments are provided for initial setup.
	 * If any required argument is missing, the application displays an error and exits.
	 *
	 * @param serverUrl the server URL
	 * @param username the username for authentication
	 * @param password the password for authentication
	 */
	private void validateMandatoryArgsForInitialSetupProvided(String serverUrl, String username, String password) {
		// The checks run in this order, so the first missing field, starting with server-url, is
		// the one reported.
		validateInitialSetup(serverUrl, "server-url");
		validateInitialSetup(username, "username");
		validateInitialSetup(password, "password");
	}
    
    /**
     * Creates the configuration directory if it doesn't exist.
     * Exits with error if directory creation fails.
     */
    private void createConfigDirectory() {
        // This is only reached on first setup. An update writes into the location its config was
        // loaded from.
        Path configDir = ConfigLoader.getConfigDirectory();
        
        try {
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir);
                System.out.println("[INFO] Created config directory: " + configDir);
            }
        } catch (IOException e) {
            ErrorHandler.printErrorAndExit("Failed to create config directory: " + e.getMessage());
        }
    }
    
    /**
     * Saves the configuration to file.
     * Exits with error if write fails.
     * 
     * @param finalServerUrl the resolved server URL
     * @param finalUsername the resolved username
     * @param encryptedPassword the encrypted password
     */
    private void saveConfigFile(String finalServerUrl, String finalUsername, String encryptedPassword
    	, String finalComponentName, String finalApplicationName, String finalAppProcessName
    	, String finalCompProcessName, String finalCompProcessComponentName, String finalAppProcessApplicationName) {
        try {
        	// On failure nothing is printed as saved, and setSecurePermissions and reportSuccess
        	// are not reached unless printErrorAndExit returns.
        	writeConfigFile(finalServerUrl, finalUsername, encryptedPassword, finalComponentName, finalApplicationName, finalAppProcessName, finalCompProcessName, finalCompProcessComponentName, finalAppProcessApplicationName);
            System.out.println("[INFO] Configuration saved to: " + configFile);
        } catch (IOException e) {
            ErrorHandler.printErrorAndExit("Failed to write config file: " + e.getMessage());
        }
    }
    
    /**
     * Reports the success of the setup/update operation.
     * Shows what fields were updated or initial setup completion.
     * 
     * @param serverUrl the provided server URL (null/empty if not updated)
     * @param username the provided username (null/empty if not updated)
     * @param password the provided password (null/empty if not updated)
     */
    private void reportSuccess(String serverUrl, String username, String password
    	, String componentName, String applicationName, String appProcessName
    	, String compProcessName, String compProcessComponentName, String appProcessApplicationName) {
        if (!isFirstTimeSetup) {
            System.out.println("[SUCCESS] Configuration updated successfully!");
            
            // Show what was updated
            if (serverUrl != null && !serverUrl.isEmpty()) {
                System.out.println("[INFO] Updated: Server URL");
            }
            if (username != null && !username.isEmpty()) {
                System.out.println("[INFO] Updated: Username");
            }
            if (password != null && !password.isEmpty()) {
                System.out.println("[INFO] Updated: Password");
            }
            if (applicationName != null && !applicationName.isEmpty()) {
            	System.out.println("[INFO] Updated: Application Name");
            }
            if (componentName != null && !componentName.isEmpty()) {
            	System.out.println("[INFO] Updated: Component Name");
            }
            if (appProcessName != null && !appProcessName.isEmpty()) {
            	System.out.println("[INFO] Updated: Application Process Name");
            }
            if (compProcessName != null && !compProcessName.isEmpty()) {
            	System.out.println("[INFO] Updated: Component Process Name");
            }
            if (compProcessComponentName != null && !compProcessComponentName.isEmpty()) {
            	System.out.println("[INFO] Updated: Component Process Component Name");
            }
            if (appProcessApplicationName != null && !appProcessApplicationName.isEmpty()) {
            	System.out.println("[INFO] Updated: Application Process Application Name");
            }
        } else {
            System.out.println("[SUCCESS] Configuration setup complete!");
            System.out.println("[INFO] You can now run commands without specifying credentials.");
        }
        
        // This line is printed on both first setup and update.
        System.out.println("[INFO] To override, use --server-url, --user, --pass flags or environment variables.");
    }
    
    /**
     * Writes the configuration to the YAML file.
     * 
     * @param serverUrl the server URL
     * @param username the username
     * @param password the password
     * @throws IOException if file write fails
     */
	private void writeConfigFile(String serverUrl, String username, String password
		, String componentName, String applicationName, String appProcessName
		, String compProcessName, String compProcessComponentName, String appProcessApplicationName)
			throws IOException {
			
	    // Build YAML structured content
	    Map<String, Object> yaml = new LinkedHashMap<>();
	
	    // Setup section
	    Map<String, String> setup = new LinkedHashMap<>();
	    // The setup section is always written, and its three keys keep this order because the map
	    // is a LinkedHashMap. The password placed here is already encrypted.
	    setup.put("server-url", serverUrl);
	    setup.put("username", username);
	    setup.put("password", password);
	    yaml.put("setup", setup);
	
	    // Component
	    if (componentName != null && !componentName.isEmpty()) {
	        Map<String, String> component = new LinkedHashMap<>();
	        component.put("name", componentName);
	        yaml.put("component", component);
	    }
	
	    // Application
	    if (applicationName != null && !applicationName.isEmpty()) {
	        Map<String, String> application = new LinkedHashMap<>();
	        application.put("name", applicationName);
	        yaml.put("application", application);
	    }
	
	    // Component Process
	    if ((compProcessName != null && !compProcessName.isEmpty())
	            || (compProcessComponentName != null && !compProcessComponentName.isEmpty())) {
	        Map<String, String> componentProcess = new LinkedHashMap<>();
	        if (compProcessComponentName != null && !compProcessComponentName.isEmpty()) {
	            componentProcess.put("component-name", compProcessComponentName);
	        }
	        if (compProcessName != null && !compProcessName.isEmpty()) {
	            componentProcess.put("process-name", compProcessName);
	        }
	        yaml.put("component-process", componentProcess);
	    }
	
	    // Application Process
	    if ((appProcessName != null && !appProcessName.isEmpty())
	            || (appProcessApplicationName != null && !appProcessApplicationName.isEmpty())) {
	        Map<String, String> applicationProcess = new LinkedHashMap<>();
	        if (appProcessApplicationName != null && !appProcessApplicationName.isEmpty()) {
	            applicationProcess.put("application-name", appProcessApplicationName);
	        }
	        if (appProcessName != null && !appProcessName.isEmpty()) {
	            applicationProcess.put("process-name", appProcessName);
	        }
	        yaml.put("application-process", applicationProcess);
	    }
	
	    // Convert to YAML and write
	    writeYamlToFile(configFile, yaml);
	}
	
	static void writeYamlToFile(Path configFile, Map<String, Object> yaml) throws IOException {
	    // With the document start marker disabled, the YAML follows the comment header directly,
	    // with no "---" line between them.
	    ObjectMapper mapper = new ObjectMapper(
	        new YAMLFactory().disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
	    );
	
	    String header = "# CAC Configuration File\n"
	            + "# This file contains sensitive credentials. Keep it secure!\n"
	            + "# File permissions should be 600 (owner read/write only)\n";
	
	    String yamlContent = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(yaml);
	
	    // Files.write with no options creates the file or truncates an existing one. The whole
	    // config is replaced, not merged. A new file gets default permissions until
	    // setSecurePermissions runs.
	    Files.write(configFile, (header + yamlContent).getBytes());
	}
	
	static void writePropertiesToFile(Path configFile, Properties props) throws IOException {
	    StringWriter writer = new StringWriter();
	    // Properties.store turns each newline in the comment into a new "#" line. It also adds a
	    // timestamp comment before the properties.
	    props.store(writer,
	        "CAC Configuration File\n" +
	        "This file contains sensitive credentials. Keep it secure!\n" +
	        "File permissions should be 600 (owner read/write only)");
	    Files.write(configFile, writer.toString().getBytes());
	}
	
    /**
     * Encrypts the password for secure storage.
     * 
     * @param password the plain text password
     * @return the encrypted password
     */
    private static String encryptPassword(String password) {
    	// An empty password is rejected here as well, because resolveFinalValues and first setup
    	// both route through this method.
    	if(password == null || password.isEmpty()) {
    		ErrorHandler.printErrorAndExit("Failed to encrypt password as it is empty");
    	}
    	String encrypted = null;
        // Any exception from CryptoUtils.encrypt, checked or not, ends in printErrorAndExit.
        try {
            encrypted = CryptoUtils.encrypt(password);
            System.out.println("[INFO] Password has been encrypted for security");
        } catch (Exception e) {
            ErrorHandler.printErrorAndExit("Failed to encrypt password: " + e.getMessage());
        }
        return encrypted;
    }
    
    /**
     * Validates setup command arguments.
     * 
     * @param value the value to validate
     * @param fieldName the field name for error message
     */
    private void validateInitialSetup(String value, String fieldName) {
        if (value == null || value.isEmpty()) {
            ErrorHandler.printErrorAndExit(fieldName + " is required for initial setup");
        }
    }
    
    /**
     * Sets secure file permissions (chmod 600 equivalent).
     * File should be readable/writable by owner only.
     */
    private void setSecurePermissions() {
        try {
            // The permissions are set on every run, not only on creation, because the file is
            // rewritten each time. OWNER_READ plus OWNER_WRITE is mode 600: rw for the owner,
            // nothing for group or others.
            Set<PosixFilePermission> perms = new HashSet<>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            
            // A file system without a POSIX view throws UnsupportedOperationException instead of
            // IOException, which the next catch handles.
            Files.setPosixFilePermissions(configFile, perms);
            System.out.println("[INFO] Set file permissions to 600 (owner read/write only)");
        } catch (UnsupportedOperationException e) {
            // Windows doesn't support POSIX permissions
            System.out.println("[WARN] POSIX permissions not supported on this OS (Windows)");
            System.out.println("[WARN] Please ensure the config file is protected manually");
        } catch (IOException e) {
            // Both failure paths only warn, and setup still reports success.
            System.err.println("[WARN] Failed to set secure permissions: " + e.getMessage());
            System.err.println("[WARN] Please manually set file permissions to restrict access");
        }
    }
    
    /**
     * Displays the current configuration stored in the config file.
     * Shows all configured values with passwords masked.
     */
    public static void displayCurrentConfig() {
        ConfigLoader loader = new ConfigLoader();
        Path configFile = loader.getConfigFilePath();
        
        // The existence check is made first so that a missing file is reported as info. An
        // existing file that fails to load is reported as an error below.
        if (!Files.exists(configFile)) {
            System.out.println("[INFO] No configuration file found at: " + configFile);
            System.out.println("[INFO] Run 'cac setup' to create one");
            return;
        }
        
        CacConfig config = loader.loadFromFile().orElse(null);
        if (config == null) {
            System.out.println("[ERROR] Failed to load configuration from: " + configFile);
            return;
        }
        
        System.out.println("Current Configuration:");
        System.out.println("  Config File:  " + configFile);
        System.out.println("  Server URL:   " + (config.getServerUrl() != null ? config.getServerUrl() : "(not set)"));
        System.out.println("  Username:     " + (config.getUsername() != null ? config.getUsername() : "(not set)"));
        // Only the presence of the password is shown. The stored encrypted value is never printed.
        System.out.println("  Password:     " + (config.getPassword() != null ? "***" : "(not set)"));
        System.out.println("  Component:    " + (config.getComponentName() != null ? config.getComponentName() : "(not set)"));
        System.out.println("  Application:  " + (config.getApplicationName() != null ? config.getApplicationName() : "(not set)"));
        
        // Component Process section
        System.out.println("Component Process:");
        System.out.println("  Component:    " + (config.getCompProcessComponentName() != null ? config.getCompProcessComponentName() : "(not set)"));
        System.out.println("  Process:      " + (config.getCompProcessName() != null ? config.getCompProcessName() : "(not set)"));
        
        // Application Process section
        System.out.println("Application Process:");
        System.out.println("  Application:  " + (config.getAppProcessApplicationName() != null ? config.getAppProcessApplicationName() : "(not set)"));
        System.out.println("  Process:      " + (config.getAppProcessName() != null ? config.getAppProcessName() : "(not set)"));
        
        // Show validation status
        if (!config.isComplete()) {
            // An absent list of missing fields prints as an empty string after "Missing: ".
            System.out.println("\n[WARN] Configuration is incomplete. Missing: " + config.getMissingFields().orElse(""));
        }
    }
    
    /**
     * Clears the configuration file.
     */
    public static void clearConfig() {
        Path configFile = ConfigLoader.getDefaultConfigPath();
        
        if (!Files.exists(configFile)) {
            System.out.println("[INFO] No configuration file to clear");
            return;
        }
        
        try {
            // If the file vanishes between the exists check and this call, Files.delete throws
            // NoSuchFileException. That is an IOException, so it ends in the error exit.
            Files.delete(configFile);
            System.out.println("[SUCCESS] Configuration file deleted: " + configFile);
        } catch (IOException e) {
            ErrorHandler.printErrorAndExit("Failed to delete config file: " + e.getMessage());
        }
    }
}
