/*
 * Uploads a process design file to a deploy server. parseArguments takes credentials either from
 * the command line or from saved configuration, checks the input, resolves the target process id
 * and version from the file's metadata, and stores them in the arguments Optional.
 * doProcessCommand must run after it, since its steps read that Optional with get(). The upload
 * reads the file (converting YAML to JSON), splices in script files, translates the design, wraps
 * it with process configurations and hands the result to the injected UploadMethod.
 * processMetaData and dataGetter are set during argument parsing and reused when the payload is
 * built.
 */
package ucd.pacc.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.spi.JsonProvider;

import org.apache.http.impl.client.CloseableHttpClient;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.config.CacConfig;
import ucd.pacc.config.ConfigHelper;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.model.ApplicationProcessConfigurations;
import ucd.pacc.model.ComponentProcessConfigurations;
import ucd.pacc.model.ParseSinkName;
import ucd.pacc.model.ParseSourceName;
import ucd.pacc.model.ProcessConfigurations;
import ucd.pacc.parser.ParseException;
import ucd.pacc.parser.ParseSink;
import ucd.pacc.parser.ReaderParseSource;
import ucd.pacc.upload.Translator;
import ucd.pacc.upload.TranslatorOptions;
import ucd.pacc.upload.UploaderFactory;
import ucd.pacc.upload.UploaderOptions;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.FileTypeConverter;
import ucd.pacc.util.IOFactory;
import ucd.pacc.util.processconfiguration.ApplicationProcessConfigurationBuilder;
import ucd.pacc.util.processconfiguration.ComponentProcessConfigurationBuilder;
import ucd.pacc.util.processconfiguration.GenericProcessConfigurationBuilder;

class UploadProcessCommand extends AbstractProcessCommand {
	private final UploadMethod uploadMethod;
	/**
	 * Name, type and parent of the process as read from the input file; set by parseArguments and
	 * used for the name, component or application fields of the uploaded payload.
	 */
	private ProcessMetaData processMetaData;
	/**
	 * Server lookup helper built from the resolved credentials; parseArguments uses it to map the
	 * process name to an id and current version.
	 */
	private ServerDataGetter dataGetter;

	/**
	 * Empty until parseArguments succeeds; methods that call get() on it throw
	 * NoSuchElementException if they run earlier.
	 */
	private Optional<Arguments> arguments;

	/**
	 * Implementations are also told apart by class name: doProcessCommand picks the configuration
	 * builder by looking for GenericProcess, ComponentProcess, ApplicationProcess or
	 * ExternalApprovalProcess in it, and createNewProcess passes its toString to the server
	 * handler.
	 */
	interface UploadMethod {
		/**
		 * Upload a process to the server.
		 * 
		 * @param deployServerApi The server API object
		 * @param processId       The id of the process to modify
		 * @param version         The version number of this process
		 * @param processJson     The JSON data to upload.
		 */
		void upload(DeployServerApi deployServerApi, UUID processId, int version, JsonObject processJson)
				throws IOException;
	}

	UploadProcessCommand(final GlobalProcessState globalProcessState, final IOFactory ioUtil,
			final HttpClientFactory httpClientFactory, final DeployServerApiFactory deployServerApiFactory,
			final JsonProvider jsonProvider, final UploaderFactory uploaderFactory, final UploadMethod uploadMethod) {
		super(globalProcessState, ioUtil, httpClientFactory, deployServerApiFactory, jsonProvider, uploaderFactory);
		this.uploadMethod = uploadMethod;
		// Checked after assignment, but a null still aborts construction, so a built command
		// always has an upload method.
		Objects.requireNonNull(uploadMethod);
		arguments = Optional.empty();
	}

	@Override
	protected void parseArguments() throws BadArgumentException {

		// Get the credentials either as arguments or from the saved configuration
		List<String> args = new ArrayList<>(Arrays.asList(this.getGlobalProcessState().getArguments()));
		// Runs first so the index lookups below can rely on 1, 2, 4 or 5 arguments, a valid URL
		// and an existing input file.
		validateArguments(args);

		String user;
		String pwd;
		String url;
		String inputProcessFileName;
		Optional<String> comment;

		// Four or five arguments mean user, password, URL, file and optional comment; one or two
		// mean file and optional comment with saved credentials. An empty comment string counts as
		// no comment.
		if (args.size() >= 4) {
			// All credentials provided as arguments
			CacConfig config = ConfigHelper.resolveStandardCredentials(args.toArray(new String[0]));
			user = config.getUsername();
			pwd = config.getPassword();
			url = config.getServerUrl();
			inputProcessFileName = args.get(3);
			comment = args.size() == 5 && !args.get(4).isEmpty() ? Optional.of(args.get(4)) : Optional.empty();
		} else {
			// Only input file (and optional comment) provided; credentials from config
			CacConfig config = ConfigHelper.getCacConfig();
			user = config.getUsername();
			pwd = config.getPassword();
			url = config.getServerUrl();
			inputProcessFileName = args.get(0);
			comment = args.size() == 2 && !args.get(1).isEmpty() ? Optional.of(args.get(1)) : Optional.empty();
		}

		this.processMetaData = new ProcessDataGetter(inputProcessFileName).getProcessMetaData();
		this.dataGetter = ServerDataGetter.getServerDataGetter(user, pwd, url);
		var processNameToIdConvertor = new ProcessNameToIdConvertor(this.processMetaData, dataGetter);
		var processId = parseProcessId(processNameToIdConvertor.getProcessId());

		int processVersion;

		// Only generic processes get a real version: one more than the server's current one, so a
		// server version of 3 gives 4. Other types use -1.
		if (this.processMetaData.getProcessType() == ProcessType.GENERIC) {
			processVersion = processNameToIdConvertor.getProcessVersion() + 1;
		} else {
			processVersion = -1;
		}

		arguments = Optional
				.of(new Arguments(user, url, processId, processVersion, Paths.get(inputProcessFileName), comment, pwd));
	}

	public void validateArguments(List<String> args) throws BadArgumentException {
		// Accepts exactly 1, 2, 4 or 5 arguments; 0, 3, or 6 and more give the usage message.
		if (!(args.size() >= 4 && args.size() <= 5 || args.size() >= 1 && args.size() <= 2)) {
			throw new BadArgumentException(String.format(
					"some arguments may be missing or not required. Usage: %s <inputProcessFile.json/yaml> [comment] OR %s <user-name> <password> <server-url> <inputProcessFile.json/yaml> [comment]",
					this.getGlobalProcessState().getProgramInfo().getName(),
					this.getGlobalProcessState().getProgramInfo().getName()));
		}
		String url;
		String inputFile;
		if (args.size() >= 4) {
			url = args.get(2);
			inputFile = args.get(3);
		} else {
			// With only the file given, the URL checked is the one from saved configuration.
			CacConfig config = ConfigHelper.getCacConfig();
			url = config.getServerUrl();
			inputFile = args.get(0);
		}

		if (!ErrorHandler.isValidUrl(url)) {
			throw new BadArgumentException("The Server Url provided is invalid. Please verify the URL");
		}

		if (!ErrorHandler.isValidOperationFileType(inputFile)) {
			throw new BadArgumentException(
					"Invalid input file type provided, Please provide any of these: json/yaml/yml");
		}

		if (!Files.exists(Paths.get(inputFile))) {
			throw new BadArgumentException(
					"Input file " + inputFile + " does not exists. Please verify if the file exists");
		}

	}

	@Override
	protected void doProcessCommand() throws ParseException, IOException, GeneralSecurityException {
		final Arguments arguments = this.getArguments().get();
		String password = arguments.getPassword();
		UUID processId = arguments.getProcessId();
		String userInputData;
		// Any path whose text contains yml or yaml anywhere, not only in the extension, is
		// converted to JSON; other files are read as JSON text with the platform default charset.
		if (!arguments.getInputFile().toString().contains("yml")
				&& !arguments.getInputFile().toString().contains("yaml"))
			userInputData = new String(Files.readAllBytes(arguments.getInputFile()));
		else {
			userInputData = FileTypeConverter.yamlToJson(new String(Files.readAllBytes(arguments.getInputFile())));

		}

		// Stays null when the upload method's class name matches none of the four patterns; the
		// design is then uploaded without a configuration wrapper.
		ProcessConfigurations processConfigurations = null;

		// The configuration builder is chosen by the class name of the upload method
		if (this.getUploadMethod().getClass().getName().contains("GenericProcess")) {
			processConfigurations = new GenericProcessConfigurationBuilder().generateConfigurations(userInputData);
		} else if (this.getUploadMethod().getClass().getName().contains("ComponentProcess")) {
			processConfigurations = new ComponentProcessConfigurationBuilder().generateConfigurations(userInputData);
		} else if (this.getUploadMethod().getClass().getName().contains("ApplicationProcess")) {
			processConfigurations = new ApplicationProcessConfigurationBuilder().generateConfigurations(userInputData);
		} else if (this.getUploadMethod().getClass().getName().contains("ExternalApprovalProcess")) {
			// External approval processes reuse the generic configuration builder.
			processConfigurations = new GenericProcessConfigurationBuilder().generateConfigurations(userInputData);

		}

		// Inject the script files into the process JSON
		final Path processFileParent = arguments.getInputFile().toAbsolutePath().getParent();
		// Only the object under the file's top-level process key goes on, so the translator sees
		// the step design rather than the whole file.
		final JSONObject processJsonWithInjectedScripts = injectScriptsFromFileInUserJson(userInputData,
				processFileParent);
		final String transformedJson = processJsonWithInjectedScripts.toString();

		// Translate the process design
		StringWriter stringWriter = new StringWriter();
		// The translator reads the script-injected JSON from memory and writes its output into
		// stringWriter; the sink is named from the process id and version.
		final Translator translator = this.getTranslatorFactory().create(
				new ReaderParseSource(createParseSourceName(), new BufferedReader(new StringReader(transformedJson))),
				new ParseSink(createParseSinkName(), stringWriter), this.getTranslatorOptions());

		translator.translate();

		String translatedJson = stringWriter.toString();

		// Create the new process on the server
		if (arguments.getProcessId() == null) {
			processId = createNewProcess(arguments, translatedJson, password);

		}

		// The client, string reader and JSON reader are closed in reverse order once upload
		// returns or throws.
		try (final CloseableHttpClient httpclient = this.getHttpClientFactory().create(arguments.getUser(),
				password)) {
			try (final StringReader stringReader = new StringReader(translatedJson)) {
				try (final JsonReader jsonReader = this.getJsonProvider().createReader(stringReader);) {

					final JsonObject processStepDesign = jsonReader.readObject();

					JsonObject process = getProcessAfterAddingConfigurations(processConfigurations, processStepDesign);

					final DeployServerApi deployServerApi = this.getDeployServerApiFactory().create(httpclient,
							arguments.getUrl());
					// The version passed is -1 for non-generic processes, as set in
					// parseArguments.
					this.getUploadMethod().upload(deployServerApi, processId, arguments.getProcessVersion(), process);
				}
			}
		}

	}

	private JsonObject getProcessAfterAddingConfigurations(ProcessConfigurations processConfigurations,
			JsonObject processStepDesign) throws GeneralSecurityException, IOException {
		JsonObject process;

		JsonObjectBuilder builder = Json.createObjectBuilder();

		// Configurations are merged only when present and non-empty; otherwise the translated
		// design itself is the payload.
		if (processConfigurations != null && processConfigurations.toJson().length() > 0) {
			JsonObject configurationsJson = this.getJsonProvider()
					.createReader(new StringReader(processConfigurations.jsonForUpload().toString())).readObject();
			// The builder keeps one value per key and a later add of the same key replaces the
			// earlier one, so a name key in the configurations overrides the metadata name.
			builder.add("name", this.processMetaData.getProcessName());
			if (processConfigurations instanceof ComponentProcessConfigurations) {
				builder.add("component", this.processMetaData.getParentName());
			} else if (processConfigurations instanceof ApplicationProcessConfigurations) {
				builder.add("application", this.processMetaData.getParentName());
			}

			for (final String key : configurationsJson.keySet()) {
				// The file stores the notification scheme by name while the server needs its id,
				// fetched here with a separate HTTP client that is closed right after the lookup.
				if (key.equals("notificationSchemeId")) {
					String notificationSchemeName = configurationsJson.getString(key);

					final Arguments arguments = this.getArguments().get();

					Optional<String> schemeIdOptional;
					try (final CloseableHttpClient httpclient = this.getHttpClientFactory().create(arguments.getUser(),
							arguments.getPassword())) {

						final DeployServerApi deployServerApi = this.getDeployServerApiFactory().create(httpclient,
								arguments.getUrl());

						schemeIdOptional = deployServerApi.getNotificationSchemeIdFromName(notificationSchemeName);
					}

					var notificationSchemeId = schemeIdOptional.orElse("");

					// An unknown scheme name ends the run through printErrorAndExit instead of
					// uploading without a scheme.
					if (notificationSchemeId.isEmpty()) {
						ErrorHandler.printErrorAndExit("Notification scheme name " + notificationSchemeName
								+ " not found in server. Create it in the server and try uploading again.");
					} else
						builder.add(key, notificationSchemeId);
				}

				else
					builder.add(key, configurationsJson.get(key));
			}
			// The translated step design goes under rootActivity, added after all configuration
			// keys.
			builder.add("rootActivity", processStepDesign);
			process = builder.build();

		} else
			process = processStepDesign;
		return process;
	}

	/**
	 * Builds the server handler from the URL, the upload method's text form, the translated JSON
	 * and credentials, and returns the new process id; a BadArgumentException from it becomes an
	 * unchecked RuntimeException.
	 */
	private UUID createNewProcess(Arguments arguments, String processedJson, String password) throws IOException {
		try {
			Processhandler processHandler = new Processhandler(arguments.getUrl(), this.getUploadMethod().toString(),
					processedJson, arguments.getUser(), password);
			return parseProcessId(processHandler.createNewProcessAndGetId());
		} catch (BadArgumentException e) {
			throw new RuntimeException(e);

		}
	}

	/**
	 * Parses the user JSON, takes the value under process, which must be a JSON object for the
	 * cast to succeed, and returns it with script files injected; JSON errors surface as unchecked
	 * RuntimeException.
	 */
	private static JSONObject injectScriptsFromFileInUserJson(final String jsonText, final Path processFileParent) {
		try {
			final JSONObject inputProcessJson = new JSONObject(jsonText);
			final JSONObject processSteps = (JSONObject) inputProcessJson.get("process");
			// The injector gets the directory above the one holding the input file, e.g. for
			// /work/proc/p.json it receives /work.
			return new ScriptInjector(processFileParent.getParent())
					.injectScriptFilesIntoProcessDesignJson(processSteps);
		} catch (final JSONException e) {

			throw new RuntimeException(e);
		}
	}

	protected Optional<Arguments> getArguments() {
		return this.arguments;
	}

	protected UploadMethod getUploadMethod() {
		return this.uploadMethod;
	}

	protected ParseSourceName createParseSourceName() {
		return new ParseSourceName(this.getArguments().get().getInputFile().toString());
	}

	protected ParseSinkName createParseSinkName() {
		final Arguments arguments = this.getArguments().get();
		final UUID processId = arguments.getProcessId();
		final int processVersion = arguments.getProcessVersion();
		// Gives the form id:version, e.g. a generic process at server version 3 yields its id
		// followed by :4.
		return new ParseSinkName(processId + ":" + processVersion);
	}

	protected TranslatorOptions getTranslatorOptions() {
		final UploaderOptions options = new UploaderOptions();
		// flatMap keeps the comment empty when no comment was given, while the lines below call
		// get() and need arguments to be set.
		options.setComment(this.getArguments().flatMap(Arguments::getComment)); // comment
		options.setPassword(this.getArguments().get().getPassword()); // password
		options.setUsername(this.getArguments().get().getUser()); // user
		options.setUrl(this.getArguments().get().getUrl()); // url
		return options;
	}

	/**
	 * Immutable result of parseArguments; the constructor rejects null for every field except the
	 * primitive version.
	 */
	protected static class Arguments {
		private final String user;
		private final String url;
		private final UUID processId;
		private final int processVersion;
		private final Path inputFile;
		private final Optional<String> comment;
		private final String password;

		Arguments(final String user, final String url, final UUID processId, final int processVersion,
				final Path inputFile, final Optional<String> comment, final String password) {
			this.user = user;
			Objects.requireNonNull(user);
			this.url = url;
			Objects.requireNonNull(url);
			this.processId = processId;
			Objects.requireNonNull(processId);
			this.processVersion = processVersion;
			this.inputFile = inputFile;
			Objects.requireNonNull(inputFile);
			this.comment = comment;
			Objects.requireNonNull(comment);
			this.password = password;
			Objects.requireNonNull(password);
		}

		protected String getUser() {
			return this.user;
		}

		protected String getUrl() {
			return this.url;
		}

		protected UUID getProcessId() {
			return this.processId;
		}

		protected int getProcessVersion() {
			return this.processVersion;
		}

		protected Path getInputFile() {
			return this.inputFile;
		}

		protected Optional<String> getComment() {
			return this.comment;
		}

		protected String getPassword() {
			return password;
		}
	}
}
