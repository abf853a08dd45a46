/*
 * Uploads one component template from a file by filling in the template-specific hooks of
 * AbstractUploadConfigCommand. Arguments come in one of two forms. With four arguments, user,
 * password and server URL are resolved from the command line and the file is the last argument.
 * With a single argument, that argument is the file and the credentials come from the saved cac
 * config. The file content is read as a JSON object, loaded into a ComponentTemplate and
 * validated. The template is then turned into a payload and sent with uploadComponentTemplate, and
 * TagManager processes its tags afterwards.
 */
package ucd.pacc.main;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.json.JsonObject;
import javax.json.spi.JsonProvider;

import ucd.pacc.config.CacConfig;
import ucd.pacc.config.ConfigHelper;
import ucd.pacc.config.ConfigLoader;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.model.config.ComponentTemplate;
import ucd.pacc.upload.TagManager;
import ucd.pacc.upload.UploadComponentTemplate;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;
import ucd.pacc.util.JsonUtil;

public class UploadComponentTemplateCommand extends AbstractUploadConfigCommand<ComponentTemplate> {

	/**
	 * A single UploadComponentTemplate handles loading, validation and payload building for every
	 * template this command processes.
	 */
	private final UploadComponentTemplate uploadComponentTemplate = new UploadComponentTemplate();

	UploadComponentTemplateCommand(
			GlobalProcessState globalProcessState,
			IOFactory ioUtil,
			HttpClientFactory httpClientFactory,
			DeployServerApiFactory deployServerApiFactory,
			JsonProvider jsonProvider) {
		super(globalProcessState, ioUtil, httpClientFactory, deployServerApiFactory, jsonProvider);
	}

	@Override
	protected String getEntityTypeName() {
		return "component template";
	}

	@Override
	protected String getUsageMessage() {
		return "Usage: upload-component-template <user> <password> <server-url> <input-file>\n" +
				"   Or: upload-component-template <input-file>";
	}

	@Override
	protected String getEntityName(ComponentTemplate entity) {
		return entity.getName();
	}

	@Override
	protected ComponentTemplate loadFromFileContent(String fileContent) {
		JsonObject rawJson = new JsonUtil().readJsonObject(fileContent);
		ComponentTemplate template = uploadComponentTemplate.loadComponentTemplateData(rawJson);
		uploadComponentTemplate.validateForUpload(template);
		return template;
	}

	@Override
	protected JsonObject buildPayload(ComponentTemplate entity) {
		return uploadComponentTemplate.buildPayload(entity);
	}

	@Override
	protected void uploadPayload(DeployServerApi api, JsonObject payload) throws IOException, URISyntaxException {
		api.uploadComponentTemplate(payload);
	}

	@Override
	protected void handlePostUpload(ComponentTemplate componentTemplate, DeployServerApi api) throws IOException {
		new TagManager(api).processTags(componentTemplate);
	}

	@Override
	protected void parseArguments() throws BadArgumentException {
		String[] args = getGlobalProcessState().getArguments();

		String user;
		String password;
		String serverUrl;
		String inputFileArg;

		if (args.length == 4) {
			// Standard mode: all credentials provided via CLI
			CacConfig config = ConfigHelper.resolveStandardCredentials(args);
			user = config.getUsername();
			password = config.getPassword();
			serverUrl = config.getServerUrl();
			inputFileArg = args[3];
		} else if (args.length == 1) {
			// Config-based mode: load credentials from cac config
			CacConfig config = getCacConfig();
			user = config.getUsername();
			password = config.getPassword();
			serverUrl = config.getServerUrl();
			inputFileArg = args[0];
		} else {
			// Argument counts other than one or four are rejected with the usage text.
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

		// The file type is checked before the path is built, so a missing file with a wrong
		// extension reports the type error.
		Path inputFile = Paths.get(inputFileArg);
		if (!Files.exists(inputFile)) {
			throw new BadArgumentException("Input file does not exist: " + inputFileArg);
		}

		this.arguments = new Arguments(user, password, serverUrl, inputFile);
	}

	/**
	 * Rejects an incomplete saved config, listing the missing fields or "unknown fields" when none
	 * are reported.
	 */
	private static CacConfig getCacConfig() throws BadArgumentException {
		// Config-based mode: load credentials from cac config
		CacConfig config = new ConfigLoader().load();

		if (!config.isComplete()) {
			String missing = config.getMissingFields().orElse("unknown fields");
			throw new BadArgumentException(
					"Missing credentials: " + missing + "\n" +
							"Either provide all arguments: <user> <password> <server-url> <input-file>\n" +
							"Or run 'cac setup' to save credentials, then use: <input-file>");
		}
		return config;
	}
}
