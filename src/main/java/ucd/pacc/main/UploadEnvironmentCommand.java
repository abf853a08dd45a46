/*
 * Uploads an environment definition from a file and then brings its related server-side settings
 * in line with that file. The environment-specific steps plug into AbstractUploadConfigCommand:
 * the file is read into an Environment and validated, and its payload is sent with
 * uploadBaseEnvironment. After the upload, the environment is looked up by name and application to
 * get its server id. That id drives the syncing of properties, base resources, team mappings and
 * deployment triggers, while the gate is posted by environment and application name. Arguments
 * follow the same four-or-one form as the other upload commands.
 */
package ucd.pacc.main;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.json.JsonObject;
import javax.json.spi.JsonProvider;

import ucd.pacc.config.CacConfig;
import ucd.pacc.config.ConfigHelper;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.model.config.Environment;
import ucd.pacc.model.config.Property;
import ucd.pacc.upload.UploadEnvironment;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;
import ucd.pacc.util.JsonUtil;

public class UploadEnvironmentCommand extends AbstractUploadConfigCommand<Environment> {

	/**
	 * One UploadEnvironment is used for loading, validating, building the payload and resolving
	 * the gate.
	 */
	private final UploadEnvironment uploadEnvironment = new UploadEnvironment();

	UploadEnvironmentCommand(
			GlobalProcessState globalProcessState,
			IOFactory ioUtil,
			HttpClientFactory httpClientFactory,
			DeployServerApiFactory deployServerApiFactory,
			JsonProvider jsonProvider) {
		super(globalProcessState, ioUtil, httpClientFactory, deployServerApiFactory, jsonProvider);
	}

	@Override
	protected String getEntityTypeName() {
		return "environment";
	}

	@Override
	protected String getUsageMessage() {
		return "Usage: upload-environment <user> <password> <server-url> <input-file>\n" +
				"   Or: upload-environment <input-file>";
	}

	@Override
	protected String getEntityName(Environment entity) {
		return entity.name;
	}

	@Override
	protected Environment loadFromFileContent(String fileContent) {
		JsonObject rawJson = new JsonUtil().readJsonObject(fileContent);
		Environment environment = uploadEnvironment.loadEnvironmentData(rawJson);
		uploadEnvironment.validateForUpload(environment);
		return environment;
	}

	@Override
	protected JsonObject buildPayload(Environment entity) {
		return uploadEnvironment.buildPayload(entity);
	}

	@Override
	protected void uploadPayload(DeployServerApi api, JsonObject payload) throws IOException, URISyntaxException {
		api.uploadBaseEnvironment(payload);
	}

	@Override
	protected void handlePostUpload(Environment environment, DeployServerApi api) throws IOException {
		// Retrieve the environment ID after upload
		Optional<JsonObject> envOnServer = api.getEnvironment(environment.name, environment.applicationName);
		// Every later step needs the server id, so an environment missing after the upload stops
		// with an IOException before any sync runs.
		if (!envOnServer.isPresent()) {
			throw new IOException("Environment '" + environment.name + "' of application '"
					+ environment.applicationName + "' was not found on the server after the upload.");
		}

		// getString throws if the returned object has no string "id".
		String targetId = envOnServer.get().getString("id");

		// Sync environment properties
		if (environment.environmentProperties != null && !environment.environmentProperties.isEmpty()) {
			Map<String, Property> propertyMap = new HashMap<>();
			for (Property prop : environment.environmentProperties) {
				propertyMap.put(prop.getName(), prop);
			}
			api.syncEnvironmentProperties(targetId, propertyMap);
		}

		// Sync base resources
		if (environment.baseResources != null && !environment.baseResources.isEmpty()) {
			// Called only when the list of base resources is non-empty.
			api.syncBaseResources(targetId, environment.baseResources);
		}

		// Sync team mappings
		api.syncTeamMappings(targetId, environment.name,
				environment.applicationName, environment.teamMappings);

		// Update environment gate
		if (environment.gate != null) {
			try {
				// The gate from the file is first resolved through the API. A URISyntaxException
				// from resolving or posting it is rethrown as IOException to fit this method's
				// signature.
				JsonObject resolvedGate = uploadEnvironment.resolveGate(
						environment.gate, api);
				api.postEnvironmentGate(environment.name,
						environment.applicationName, resolvedGate);
			} catch (URISyntaxException e) {
				throw new IOException("Failed to update environment gate: " + e.getMessage(), e);
			}
		}

		// Sync deployment triggers
		try {
			// This runs even when the trigger list is null or empty, because nothing guards it. A
			// URI error again becomes an IOException.
			api.syncDeploymentTriggers(targetId,
					environment.applicationName, environment.deploymentTriggers);
		} catch (URISyntaxException e) {
			throw new IOException("Failed to sync deployment triggers: " + e.getMessage(), e);
		}
	}

	@Override
	protected void parseArguments() throws BadArgumentException {
		String[] args = getGlobalProcessState().getArguments();

		String user;
		String password;
		String serverUrl;
		String inputFileArg;

		// Same four-or-one rule as the other upload commands, but in config mode the saved
		// credentials come from ConfigHelper.getCacConfig.
		if (args.length == 4) {
			// Standard mode: all credentials provided via CLI
			CacConfig config = ConfigHelper.resolveStandardCredentials(args);
			user = config.getUsername();
			password = config.getPassword();
			serverUrl = config.getServerUrl();
			inputFileArg = args[3];
		} else if (args.length == 1) {
			// Config-based mode: load credentials from cac config
			CacConfig config = ConfigHelper.getCacConfig();
			user = config.getUsername();
			password = config.getPassword();
			serverUrl = config.getServerUrl();
			inputFileArg = args[0];
		} else {
			throw new BadArgumentException(getUsageMessage());
		}

		// Validate server URL
		if (!ErrorHandler.isValidUrl(serverUrl)) {
			throw new BadArgumentException("Invalid server URL.");
		}

		// Validate input file type and existence
		if (!ErrorHandler.isValidOperationFileType(inputFileArg)) {
			throw new BadArgumentException("Invalid input file type. Please provide: json/yaml/yml");
		}

		// A path that fails the file-type or existence check never reaches the Arguments
		// constructor.
		Path inputFile = Paths.get(inputFileArg);
		if (!Files.exists(inputFile)) {
			throw new BadArgumentException("Input file does not exist: " + inputFileArg);
		}

		this.arguments = new Arguments(user, password, serverUrl, inputFile);
	}

}
