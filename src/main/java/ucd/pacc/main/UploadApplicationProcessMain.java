/*
 * Starts a generic UploadProcessCommand for application processes. The method reference
 * DeployServerApi::putApplicationProcess is the server call it is given, alongside the default
 * factories, an UploaderFactory and the JSON provider.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.upload.UploaderFactory;
import ucd.pacc.util.IOFactory;

public class UploadApplicationProcessMain {
  public static void main(String[] args) {
    new UploadProcessCommand(
      new GlobalProcessState(args),
      new IOFactory(),
      new HttpClientFactory(),
      new DeployServerApiFactory(),
      JsonProvider.provider(),
      new UploaderFactory(),
      DeployServerApi::putApplicationProcess
    ).execute();
  }
}
