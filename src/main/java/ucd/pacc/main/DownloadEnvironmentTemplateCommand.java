/*
 * Command that downloads one environment template of an application template and writes it into a
 * directory named after the environment template. It fetches the application template, finds the
 * environment template's id there by name, and fetches that template. It then adds the resource
 * template name, names for approval ids and any gate data before writing. Unlike the sibling
 * commands, it performs the whole download itself instead of calling processDownload, reading the
 * field that parseArguments must set first.
 */
package ucd.pacc.main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Optional;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.json.spi.JsonProvider;

import org.apache.http.impl.client.CloseableHttpClient;

import ucd.pacc.config.CacConfig;
import ucd.pacc.config.ConfigHelper;
import ucd.pacc.download.DownloadArguments;
import ucd.pacc.download.DownloadEnvironmentTemplate;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.model.config.EnvironmentTemplate;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;

class DownloadEnvironmentTemplateCommand extends AbstractConfigurationCommand {

  /**
   * Text length of a UUID. Approval fields of exactly this length are taken as ids and resolved to
   * names.
   */
  private static final int UUID_LENGTH = 36;

  private DownloadArguments arguments;

  DownloadEnvironmentTemplateCommand(final GlobalProcessState globalProcessState,
                                     final IOFactory ioUtil,
                                     final HttpClientFactory httpClientFactory,
                                     final DeployServerApiFactory deployServerApiFactory,
                                     final JsonProvider jsonProvider) {
    super(globalProcessState, ioUtil, httpClientFactory, deployServerApiFactory, jsonProvider);
  }

  @Override
  protected void parseArguments() throws BadArgumentException {
    final String[] args = getGlobalProcessState().getArguments();
    final String user,
        password,
        serverUrl,
        applicationTemplateName,
        environmentTemplateName,
        outputFile;

    // Six arguments put credentials first, then application template name, environment template
    // name and output file at indexes 3 to 5. Three arguments take the credentials from the stored
    // configuration instead.
    if (args.length == 6) {
      final CacConfig config = ConfigHelper.resolveStandardCredentials(args);
      user = config.getUsername();
      password = config.getPassword();
      serverUrl = config.getServerUrl();
      applicationTemplateName = args[3];
      environmentTemplateName = args[4];
      outputFile = args[5];
    } else if (args.length == 3) {
      //getting argument data from the config file
      final CacConfig config = ConfigHelper.getCacConfig();
      user = config.getUsername();
      password = config.getPassword();
      serverUrl = config.getServerUrl();
      applicationTemplateName = args[0];
      environmentTemplateName = args[1];
      outputFile = args[2];
    } else {
      throw new BadArgumentException(
          "Usage: download-environment-template <application-template-name> <environment-template-name> <output-file>\n"
              + "   Or: download-environment-template <user> <password> <server-url> <application-template-name> "
              + "<environment-template-name> <output-file>");
    }

    if (!ErrorHandler.isValidUrl(serverUrl)) {
      throw new BadArgumentException("The Server Url provided is invalid.");
    }

    if (!ErrorHandler.isValidOperationFileType(outputFile)) {
      throw new BadArgumentException("Invalid output file type. Please provide: json/yaml/yml");
    }

    // The environment template name fills the entity slot and the application template name fills
    // the application slot, the reverse of their order on the command line. processConfiguration
    // reads them back by slot.
    this.arguments = new DownloadArguments(user, password, serverUrl, environmentTemplateName, applicationTemplateName,
        Paths.get(outputFile));
  }

  @Override
  protected void processConfiguration() throws IOException, GeneralSecurityException {
    final DownloadEnvironmentTemplate downloader = new DownloadEnvironmentTemplate();
    final String environmentTemplateName = arguments.getEntityName();
    final String applicationTemplateName = arguments.getApplicationName();
    final String entityType = "environment template";
    String outputFileType;

    // Encoder for the configured charset, used when the output file is opened.
    final CharsetEncoder encoder = getCharset().newEncoder();
    // The directory path is the environment template name, resolved against the working directory.
    // It is created with any missing parents, and an existing directory is reused.
    final File outputDir = new File(environmentTemplateName);
    if (!outputDir.exists() && !outputDir.mkdirs()) {
      throw new IOException("Failed to create output directory: " + outputDir.getAbsolutePath());
    }
    // Only the file name part of the output argument is kept. For example, "out/dev.yml" for
    // template "Dev" becomes "Dev/dev.yml".
    final File outputFile = new File(outputDir, arguments.getOutputFile().getFileName().toString());
    outputFileType = determineFileType(arguments.getOutputFile().getFileName().toString());
    // The output file is opened only for the write at the end, so a failed lookup leaves it as it was.
    try (final CloseableHttpClient httpClient =
             getHttpClientFactory().create(arguments.getUser(), arguments.getPassword())) {

      final DeployServerApi api = getDeployServerApiFactory().create(httpClient, arguments.getUrl());
      // A missing application template becomes an IOException, which the catch below wraps with
      // the download message.
      final Optional<JsonObject> appTemplateJson = api.getApplicationTemplate(applicationTemplateName);
      if (!appTemplateJson.isPresent()) {
        throw new IOException("Application template '" + applicationTemplateName + "' not found on server.");
      }

      // findEnvironmentTemplateId throws if the name is not listed, so no template fetch is made
      // for an unknown name.
      final String envTemplateId = findEnvironmentTemplateId(appTemplateJson.get(), environmentTemplateName);
      final Optional<JsonObject> envTemplateJson = api.getEnvironmentTemplate(envTemplateId);
      if (!envTemplateJson.isPresent()) {
        throw new IOException("Environment template '" + environmentTemplateName
            + "' (id=" + envTemplateId + ") not found on server.");
      }

      final JsonObject raw = envTemplateJson.get();
      final EnvironmentTemplate config = downloader.loadEnvironmentTemplateDataFromApi(raw, applicationTemplateName);

      // A missing or empty resource template id skips this lookup. If the lookup finds nothing,
      // resourceTemplateName is left unchanged.
      final String resourceTemplateId = raw.getString("resourceTemplateId", "");
      if (!resourceTemplateId.isEmpty()) {
        final Optional<JsonObject> resourceTemplate = api.getResourceTemplate(resourceTemplateId);
        if (resourceTemplate.isPresent()) {
          config.resourceTemplateName = resourceTemplate.get().getString("name", "");
        }
      }

      // A 36-character value is replaced by the agent name, or by "" when none is found. Values of
      // other lengths are kept.
      if (config.externalApprovalAgent != null && config.externalApprovalAgent.length() == UUID_LENGTH) {
        final Optional<String> agentName = api.getAgentNameById(config.externalApprovalAgent);
        config.externalApprovalAgent = agentName.orElse("");
      }

      if (config.externalApprovalProcess != null && config.externalApprovalProcess.length() == UUID_LENGTH) {
        final Optional<String> processName = api.getExternalApprovalProcessNameById(config.externalApprovalProcess);
        config.externalApprovalProcess = processName.orElse("");
      }

      // Gate data is optional, and loadGate is given the API as well as the config.
      final Optional<JsonObject> gateJson = api.getEnvironmentTemplateGate(envTemplateId);
      if (gateJson.isPresent()) {
        downloader.loadGate(config, gateJson.get(), api);
      }

      // The file is opened only after every lookup has succeeded, and the writer is closed before
      // the success message prints.
      try (final BufferedWriter fileWriter = getIOFactory().fileWriter(outputFile.toPath(), encoder)) {
        downloader.writeEnvironmentTemplateConfigToFile(config, outputFileType, fileWriter);
      }
      System.out.println("Finished downloading: " + environmentTemplateName);

    } catch (final GeneralSecurityException e) {
      // Security errors, such as one raised while creating the client, become IOExceptions that
      // name the entity.
      throw new IOException("Failed to create secure connection for downloading " + entityType + " '"
          + environmentTemplateName + "': " + e.getMessage(), e);
    } catch (final IOException e) {
      // Every IOException, including the not-found ones thrown above, gets this prefix. For
      // example, a missing application template reads "Download failed for environment template
      // 'Dev': Application template ... not found on server."
      throw new IOException("Download failed for " + entityType + " '" + environmentTemplateName + "': " + e
          .getMessage(), e);
    }
  }

  /**
   * Scans the environmentTemplates array and returns the id of the first object whose name matches
   * exactly. Entries that are not objects are skipped, and a match without an id gives "". A
   * missing or null array, or no match at all, throws IOException.
   */
  private String findEnvironmentTemplateId(final JsonObject appTemplate, final String envTemplateName)
      throws IOException {
    if (!appTemplate.containsKey("environmentTemplates") || appTemplate.isNull("environmentTemplates")) {
      throw new IOException("Application template has no environment templates.");
    }
    final JsonArray envTemplates = appTemplate.getJsonArray("environmentTemplates");
    for (final JsonValue val : envTemplates) {
      if (val.getValueType() == JsonValue.ValueType.OBJECT) {
        final JsonObject envObj = (JsonObject) val;
        final String name = envObj.getString("name", "");
        if (envTemplateName.equals(name)) {
          return envObj.getString("id", "");
        }
      }
    }
    throw new IOException("Environment template '" + envTemplateName + "' not found in application template's environment templates.");
  }

  /**
   * The check ignores case, so "Dev.YAML" and "dev.yml" both give "yml". Every other name gives
   * "json", since parseArguments has already rejected other extensions.
   */
  private String determineFileType(final String fileName) {
    final String lowerCase = fileName.toLowerCase();
    return (lowerCase.endsWith(".yml") || lowerCase.endsWith(".yaml")) ? "yml" : "json";
  }
}
