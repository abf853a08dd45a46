/*
 * Entry point that uploads a component process by passing the putComponentProcess API method to
 * the shared UploadProcessCommand, together with fresh factories and the default JSON provider.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.upload.UploaderFactory;
import ucd.pacc.util.IOFactory;

public class UploadComponentProcessMain {
	public static void main(String[] args) {
		new UploadProcessCommand(
				new GlobalProcessState(args),
				new IOFactory(),
				new HttpClientFactory(),
				new DeployServerApiFactory(),
				JsonProvider.provider(),
				new UploaderFactory(),
				DeployServerApi::putComponentProcess)
		.execute();
	}
}
