/*
 * Entry point for environment upload: builds an UploadEnvironmentCommand from the arguments, fresh
 * factories and the default JSON provider, then runs it.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

public class UploadEnvironmentMain {
	public static void main(String[] args) {
		new UploadEnvironmentCommand(
						new GlobalProcessState(args),
						new IOFactory(),
						new HttpClientFactory(),
						new DeployServerApiFactory(),
						JsonProvider.provider())
				.execute();
	}
}
