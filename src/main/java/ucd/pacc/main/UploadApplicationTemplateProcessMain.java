/*
 * Entry point that uploads an application template process by handing the
 * putApplicationTemplateProcess API method, fresh factories and the default JSON provider to the
 * shared UploadProcessCommand, then running it.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.upload.UploaderFactory;
import ucd.pacc.util.IOFactory;

public class UploadApplicationTemplateProcessMain {
	public static void main(String[] args) {
		new UploadProcessCommand(
				new GlobalProcessState(args),
				new IOFactory(),
				new HttpClientFactory(),
				new DeployServerApiFactory(),
				JsonProvider.provider(),
				new UploaderFactory(),
				DeployServerApi::putApplicationTemplateProcess)
		.execute();
	}
}
