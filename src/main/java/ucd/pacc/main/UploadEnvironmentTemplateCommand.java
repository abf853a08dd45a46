/*
 * Uploads an environment template described in an input file to a deploy server by filling in the
 * hooks of AbstractUploadConfigCommand. The file content is parsed and validated into an
 * EnvironmentTemplate, which is then turned into a JSON payload. Before the upload call, that
 * payload is rebuilt so the application template, resource template and approval references become
 * server IDs. handlePostUpload sends the property definitions and the gate as separate requests,
 * finding the environment template's ID through the application template's listing. Credentials
 * and the input path come either from four command-line arguments or, with one argument, from
 * stored configuration.
 */
package ucd.pacc.main;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import javax.json.spi.JsonProvider;

import ucd.pacc.config.CacConfig;
import ucd.pacc.config.ConfigHelper;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.model.config.EnvironmentTemplate;
import ucd.pacc.upload.PropertyDefinitionToJsonBuilder;
import ucd.pacc.upload.UploadEnvironmentTemplate;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;
import ucd.pacc.util.JsonUtil;

class UploadEnvironmentTemplateCommand extends AbstractUploadConfigCommand<EnvironmentTemplate>
{
	/**
	 * One instance serves loading, validation, payload building and gate resolution for this
	 * command.
	 */
	private final UploadEnvironmentTemplate uploadEnvironmentTemplate = new UploadEnvironmentTemplate();

	UploadEnvironmentTemplateCommand(GlobalProcessState globalProcessState, IOFactory ioUtil, HttpClientFactory httpClientFactory,
									 DeployServerApiFactory deployServerApiFactory, JsonProvider jsonProvider)
	{
		super(globalProcessState, ioUtil, httpClientFactory, deployServerApiFactory, jsonProvider);
	}

	@Override
	protected String getEntityTypeName()
	{
		return "environment template";
	}

	@Override
	protected String getUsageMessage()
	{
		return "Usage: upload-environment-template <user> <password> <server-url> <input-file>\n" +
				"   Or: upload-environment-template <input-file>";
	}

	@Override
	protected String getEntityName(EnvironmentTemplate template)
	{
		return template.getName();
	}

	@Override
	protected EnvironmentTemplate loadFromFileContent(String fileContent)
	{
		// Validation runs right after loading, so a template that fails it is never returned for
		// payload building.
		JsonObject rawJson = new JsonUtil().readJsonObject(fileContent);
		EnvironmentTemplate envTemplate = uploadEnvironmentTemplate.loadEnvironmentTemplateData(rawJson);
		uploadEnvironmentTemplate.validateForUpload(envTemplate);
		return envTemplate;
	}

	@Override
	protected JsonObject buildPayload(EnvironmentTemplate template)
	{
		return uploadEnvironmentTemplate.buildPayload(template, template.applicationTemplateName, "");
	}

	@Override
	protected void uploadPayload(DeployServerApi api, JsonObject payload) throws IOException, URISyntaxException
	{
		// The applicationTemplateId field holds the template's name, not its ID, at this point. A
		// missing or non-string value yields "" and stops the upload before any server lookup.
		String applicationTemplateName = payload.getString("applicationTemplateId", "");
		if (applicationTemplateName.isEmpty()) {
			throw new IOException("Application template name is required for environment template upload.");
		}

		// Resolve to internal ID
		String appTemplateId = api.getApplicationTemplate(applicationTemplateName)
				.map(json -> json.getString("id", ""))
				.orElseThrow(() -> new IOException("Application template '" + applicationTemplateName + "' not found on server."));

		// Rebuild payload with appTemplateId, resolving other names to IDs
		JsonObjectBuilder rebuilt = Json.createObjectBuilder();
		// Only the five keys handled below are rewritten, and every other value is copied
		// unchanged; for example {applicationTemplateId: "Web", description: "x"} becomes
		// {applicationTemplateId: <server id of Web>, description: "x"}.
		for (String key : payload.keySet()) {
			if ("applicationTemplateId".equals(key)) {
				rebuilt.add("applicationTemplateId", appTemplateId);
			} else if ("resourceTemplate".equals(key)) {
				// Unlike the approval fields, an empty or unknown resource template is left out of
				// the rebuilt payload entirely instead of being copied through.
				String resourceTemplateName = payload.getString("resourceTemplate", "");
				if (!resourceTemplateName.isEmpty()) {
					java.util.Optional<JsonObject> resourceTemplate = api.getResourceTemplate(resourceTemplateName);
					if (resourceTemplate.isPresent()) {
						rebuilt.add("resourceTemplate", resourceTemplate.get().getString("id", ""));
					} else {
						System.err.println("WARNING: Resource template '" + resourceTemplateName
								+ "' does not exist in server. Skipping.");
					}
				}
			} else if ("externalApprovalAgent".equals(key)) {
				String agentName = payload.getString("externalApprovalAgent", "");
				if (!agentName.isEmpty()) {
					// When no agent ID is found, the name itself is sent, so the upload goes ahead
					// with the unresolved value.
					java.util.Optional<String> agentId = api.resolveEntityId("agent", agentName);
					rebuilt.add("externalApprovalAgent", agentId.orElse(agentName));
				} else {
					// An empty or non-string value lands here, because getString falls back to ""
					// for both, and it is copied as is.
					rebuilt.add(key, payload.get(key));
				}
			} else if ("externalApprovalAgentPool".equals(key)) {
				String poolName = payload.getString("externalApprovalAgentPool", "");
				if (!poolName.isEmpty()) {
					// As with the agent, an unresolved pool name is sent in place of an ID.
					java.util.Optional<String> poolId = api.resolveEntityId("agentpool", poolName);
					rebuilt.add("externalApprovalAgentPool", poolId.orElse(poolName));
				} else {
					rebuilt.add(key, payload.get(key));
				}
			} else if ("externalApprovalProcess".equals(key)) {
				String processName = payload.getString("externalApprovalProcess", "");
				if (!processName.isEmpty()) {
					// An unknown process name is kept as is rather than failing the upload.
					java.util.Optional<String> processId = api.getExternalApprovalProcessIdByName(processName);
					rebuilt.add("externalApprovalProcess", processId.orElse(processName));
				} else {
					rebuilt.add(key, payload.get(key));
				}
			} else {
				rebuilt.add(key, payload.get(key));
			}
		}

		// The name, not the resolved ID, is passed alongside the rebuilt payload.
		api.uploadEnvironmentTemplate(rebuilt.build(), applicationTemplateName);
	}

	@Override
	protected void handlePostUpload(EnvironmentTemplate template, DeployServerApi api)
		throws IOException
	{
		// Property definitions are sent only when propDefs is non-null and the gate only when gate
		// is non-null; an IOException from the first request means the second is never sent.
		String applicationTemplateName = template.applicationTemplateName;
		
		// Update property definitions if provided
		if (template.propDefs != null)
		{
			updatePropSheetDef(template, api, applicationTemplateName);
		}
		
		// Update/add gates if provided
		if (template.gate != null) {
			try
			{
				// Gate references are resolved against the server before posting, and a
				// URISyntaxException is rethrown as IOException to match this method's throws
				// clause.
				JsonObject resolvedGate = uploadEnvironmentTemplate.resolveGate(template.gate, api);
				api.postEnvironmentTemplateGate(template.name, applicationTemplateName, resolvedGate);
			}
			catch (URISyntaxException e)
			{
				throw new IOException("Failed to update environment template gate: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Fetches the application template again to find the environment template's server ID,
	 * converts each PropertyDefinition to JSON and sends the whole array in one update. A missing
	 * application template or environment template raises IOException before anything is sent.
	 */
	private void updatePropSheetDef(EnvironmentTemplate template, DeployServerApi api, 
			String applicationTemplateName) throws IOException
	{
		// Get environment template ID from application template JSON
		Optional<JsonObject> appTemplateJson = api.getApplicationTemplate(applicationTemplateName);
		if (!appTemplateJson.isPresent()) {
			throw new IOException("Application template '" + applicationTemplateName + "' not found on server. Upload is failed.");
		}
		
		// Extract environment template ID from application template JSON
		String envTemplateId = findEnvironmentTemplateId(appTemplateJson.get(), template.name);
		// null means no entry matched the name; "" means the matching entry had no id.
		if (envTemplateId == null || envTemplateId.isEmpty()) {
			throw new IOException("Environment template '" + template.name + "' not found on server after upload. Upload is failed.");
		}
		
		// Convert PropDef objects to array JSON using PropertyDefinitionToJsonBuilder
		JsonArrayBuilder entityArray = Json.createArrayBuilder();
		PropertyDefinitionToJsonBuilder propBuilder = new PropertyDefinitionToJsonBuilder();
		// An empty propDefs list still produces and sends an empty array.
		for (PropertyDefinition prop : template.propDefs)
		{
			entityArray.add(propBuilder.createPropertyDefinition(prop));
		}
		JsonArray propSheetDefPayload = entityArray.build();
		
		try
		{
			api.updateEnvironmentTemplatePropSheetDef(envTemplateId, propSheetDefPayload);
		}
		catch (URISyntaxException e)
		{
			throw new IOException("Failed to update environment template property definitions: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the id of the first object in environmentTemplates whose name equals envTemplateName
	 * exactly, skipping entries that are not objects. It returns null when the key is absent,
	 * holds JSON null, or nothing matches.
	 */
	private String findEnvironmentTemplateId(JsonObject appTemplate, String envTemplateName)
	{
		if (!appTemplate.containsKey("environmentTemplates") || appTemplate.isNull("environmentTemplates")) {
			return null;
		}

		javax.json.JsonArray envTemplates = appTemplate.getJsonArray("environmentTemplates");
		for (javax.json.JsonValue val : envTemplates)
		{
			if (val.getValueType() == JsonValue.ValueType.OBJECT)
			{
				JsonObject envObj = (JsonObject) val;
				String name = envObj.getString("name", "");
				if (envTemplateName.equals(name))
				{
					return envObj.getString("id", "");
				}
			}
		}

		return null;
	}

	@Override
	protected void parseArguments() throws BadArgumentException
	{
		String[] args = getGlobalProcessState().getArguments();
		String user, password, serverUrl, inputFileArg;

		// Four arguments mean user, password, server URL and file, with credentials resolved from
		// the arguments by ConfigHelper. One argument is just the file, with the rest taken from
		// stored configuration. Any other count throws with the usage text.
		if (args.length == 4)
		{
			CacConfig config = ConfigHelper.resolveStandardCredentials(args);
			user = config.getUsername();
			password = config.getPassword();
			serverUrl = config.getServerUrl();
			inputFileArg = args[3];
		}
		else if (args.length == 1)
		{
			CacConfig config = ConfigHelper.getCacConfig();
			user = config.getUsername();
			password = config.getPassword();
			serverUrl = config.getServerUrl();
			inputFileArg = args[0];
		}
		else
		{
			throw new BadArgumentException(getUsageMessage());
		}

		// Checks run in this order, so a bad URL is reported before a bad file type, and a bad
		// file type before a missing file.
		if (!ErrorHandler.isValidUrl(serverUrl))
		{
			throw new BadArgumentException("Invalid server URL.");
		}
		if (!ErrorHandler.isValidOperationFileType(inputFileArg))
		{
			throw new BadArgumentException("Invalid input file type. Please provide: json/yaml/yml");
		}

		Path inputFile = Paths.get(inputFileArg);
		if (!Files.exists(inputFile))
		{
			throw new BadArgumentException("Input file does not exist: " + inputFileArg);
		}

		// Reached only when every check above has passed.
		this.arguments = new AbstractUploadConfigCommand.Arguments(user, password, serverUrl, inputFile);
	}
}
