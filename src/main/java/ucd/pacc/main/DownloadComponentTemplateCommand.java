/*
 * Command that downloads one component template by name and writes it as JSON or YAML.
 * parseArguments reads and checks the arguments into a DownloadArguments value held in a field.
 * processConfiguration then hands that value to the inherited processDownload, together with the
 * server call, a JSON-to-model parser and a file writer. processConfiguration reads the field that
 * parseArguments sets, so parseArguments must have run first.
 */
package ucd.pacc.main;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.function.Function;

import javax.json.JsonObject;
import javax.json.spi.JsonProvider;

import ucd.pacc.config.CacConfig;
import ucd.pacc.config.ConfigHelper;
import ucd.pacc.download.DownloadArguments;
import ucd.pacc.download.DownloadComponentTemplate;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.model.config.ComponentTemplate;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.IOFactory;

class DownloadComponentTemplateCommand extends AbstractConfigurationCommand {

  /**
   * Set only by parseArguments and null until then.
   */
  private DownloadArguments arguments;

  DownloadComponentTemplateCommand(final GlobalProcessState globalProcessState,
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
        componentTemplateName,
        outputFile;

    if (args.length == 5) {
      final CacConfig config = ConfigHelper.resolveStandardCredentials(args);
      user = config.getUsername();
      password = config.getPassword();
      serverUrl = config.getServerUrl();
      componentTemplateName = args[3];
      outputFile = args[4];
    } else if (args.length == 2) {
      final CacConfig config = ConfigHelper.getCacConfig();
      user = config.getUsername();
      password = config.getPassword();
      serverUrl = config.getServerUrl();
      componentTemplateName = args[0];
      outputFile = args[1];
    } else {
      throw new BadArgumentException(
          "Usage: download-component-template <component-template-name> <output-file>\n"
              + "   Or: download-component-template <user> <password> <server-url> <component-template-name> <output-file>");
    }

    // Both checks run after either branch, so values from the stored configuration are checked the
    // same way as typed ones.
    if (!ErrorHandler.isValidUrl(serverUrl)) {
      throw new BadArgumentException("The Server Url provided is invalid.");
    }

    if (!ErrorHandler.isValidOperationFileType(outputFile)) {
      throw new BadArgumentException("Invalid output file type. Please provide: json/yaml/yml");
    }

    this.arguments = new DownloadArguments(user, password, serverUrl, componentTemplateName, Paths.get(outputFile));
  }

  @Override
  protected void processConfiguration() throws IOException, GeneralSecurityException {
    final DownloadComponentTemplate downloader = new DownloadComponentTemplate();

    // Fetch, parse and write are supplied as functions, and processDownload decides when each of
    // them runs.
    final EntityDownloader componentTemplateDownloader = DeployServerApi::getComponentTemplate;

    final Function<JsonObject, ComponentTemplate> componentTemplateParser =
        downloader::loadComponentTemplateDataFromApi;

    final ConfigWriter<ComponentTemplate> writer = downloader::writeComponentTemplateConfigToFile;

    processDownload(arguments, "component template", componentTemplateDownloader, componentTemplateParser, writer);
  }
}
