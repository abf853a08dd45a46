/*
 * Command that downloads one environment of an application and writes it as JSON or YAML.
 * parseArguments stores the checked arguments in a field. processConfiguration then gives
 * processDownload a fetch step keyed by environment and application name, a parse step and a
 * writer. The parse step, enrichEnvironment, does more than convert JSON: it opens a second HTTP
 * client and fills in properties, base resources and deployment triggers, and it replaces approval
 * ids with names.
 */
package ucd.pacc.main;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Optional;
import java.util.function.Function;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.spi.JsonProvider;

import org.apache.http.impl.client.CloseableHttpClient;

import ucd.pacc.config.CacConfig;
import ucd.pacc.config.ConfigHelper;
import ucd.pacc.download.DownloadArguments;
import ucd.pacc.download.DownloadEnvironment;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.model.config.Environment;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;

class DownloadEnvironmentCommand extends AbstractConfigurationCommand {

  /**
   * Length of a UUID in its 36-character text form. Approval fields of exactly this length are
   * treated as ids and replaced by names.
   */
  private static final int UUID_LENGTH = 36;

  private DownloadArguments arguments;

  DownloadEnvironmentCommand(final GlobalProcessState globalProcessState,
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
        environmentName,
        applicationName,
        outputFile;

    // Six arguments carry explicit credentials in the first three positions, followed by
    // environment name, application name and output file at indexes 3 to 5.
    if (args.length == 6) {
      final CacConfig config = ConfigHelper.resolveStandardCredentials(args);
      user = config.getUsername();
      password = config.getPassword();
      serverUrl = config.getServerUrl();
      environmentName = args[3];
      applicationName = args[4];
      outputFile = args[5];
    } else if (args.length == 3) {
      //getting argument data from the config file
      final CacConfig config = ConfigHelper.getCacConfig();
      user = config.getUsername();
      password = config.getPassword();
      serverUrl = config.getServerUrl();
      environmentName = args[0];
      applicationName = args[1];
      outputFile = args[2];
    } else {
      // Any count other than six or three ends here, before the URL or file type is checked.
      throw new BadArgumentException("Usage: download-environment <environment-name> <application-name> <output-file>\n"
          + "   Or: download-environment <user> <password> <server-url> <environment-name> <application-name> <output-file>");
    }

    // These checks also apply to values taken from the stored configuration.
    if (!ErrorHandler.isValidUrl(serverUrl)) {
      throw new BadArgumentException("The Server Url provided is invalid.");
    }
    if (!ErrorHandler.isValidOperationFileType(outputFile)) {
      throw new BadArgumentException("Invalid output file type. Please provide: json/yaml/yml");
    }

    // The environment name goes into the entity slot and the application name is kept separately.
    // enrichEnvironment and the fetch lambda read them back from these slots.
    this.arguments = new DownloadArguments(user, password, serverUrl, environmentName, applicationName, Paths.get(
        outputFile));
  }

  @Override
  protected void processConfiguration() throws IOException, GeneralSecurityException {
    final DownloadEnvironment downloader = new DownloadEnvironment();

    // An EntityDownloader receives only the entity name, so the application name is taken from the
    // field.
    final EntityDownloader environmentDownloader = (api, environmentName) ->
        api.getEnvironment(environmentName, arguments.getApplicationName());

    // Parsing goes through enrichEnvironment so that the extra server data is merged in before the
    // result reaches the writer.
    final Function<JsonObject, Environment> environmentParser =
        jsonObject -> enrichEnvironment(jsonObject, downloader);

    final ConfigWriter<Environment> writer = downloader::writeEnvironmentToFile;

    processDownload(arguments, "environment", environmentDownloader, environmentParser, writer);
  }


  /**
   * Builds the Environment from the fetched JSON, then enriches it in a fixed order: properties,
   * base resources, approval agent name, deployment triggers and approval process name. An empty
   * properties, resources or triggers result leaves the environment unchanged. The name lookups
   * instead blank the field when nothing is found.
   */
  private Environment enrichEnvironment(final JsonObject jsonObject, final DownloadEnvironment downloader) {
    final Environment environment = downloader.loadEnvironmentDataFromApi(jsonObject, arguments.getApplicationName());
    // A separate client is opened from the stored credentials, and try-with-resources closes it
    // whether this method returns or throws.
    try (final CloseableHttpClient extraClient = getHttpClientFactory().create(arguments.getUser(),
                                                                               arguments.getPassword())) {
      final DeployServerApi api = getDeployServerApiFactory().create(extraClient, arguments.getUrl());
      final Optional<JsonObject> propertiesJson = api.getEnvironmentProperties(arguments.getEntityName(),
                                                                               arguments.getApplicationName());
      propertiesJson.ifPresent(props -> downloader.loadEnvironmentPropertiesFromJson(environment, props));

      final Optional<JsonArray> baseResourcesJson = api.getEnvironmentBaseResources(arguments.getEntityName(),
                                                                                    arguments.getApplicationName());
      baseResourcesJson.ifPresent(resources -> downloader.parseAndAddBaseResources(environment, resources));
      // Only a value of exactly 36 characters is looked up. Such a value is replaced by the agent
      // name, or by "" if the server returns none, while a value of any other length is kept as it
      // is.
      if (environment.externalApprovalAgent != null && environment.externalApprovalAgent.length() == UUID_LENGTH) {
        final Optional<String> agentName = api.getAgentNameById(environment.externalApprovalAgent);
        environment.externalApprovalAgent = agentName.orElse("");
      }
      // Triggers are looked up by the environment id in the fetched JSON. When the id is missing
      // or empty, this step is skipped.
      if (!jsonObject.getString("id", "").isEmpty()) {
        final Optional<JsonArray> triggersJson = api.getDeploymentTriggers(jsonObject.getString("id", ""));
        triggersJson.ifPresent(triggers -> downloader.parseDeploymentTriggers(environment, triggers));
      }
      if (environment.externalApprovalProcess != null && environment.externalApprovalProcess.length() == UUID_LENGTH) {
        final Optional<String> processName = api.getExternalApprovalProcessNameById(environment.externalApprovalProcess);
        environment.externalApprovalProcess = processName.orElse("");
      }
      return environment;
    } catch (final Exception e) {
      throw new IllegalStateException("Failed to load environment properties/resources/team mappings/deploymentTrigger: "
                                          + e.getMessage(), e);
    }
  }
}
