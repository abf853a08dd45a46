/*
 * Entry point that runs the environment template upload command with default factories and JSON
 * provider, passing the raw arguments through.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.IOFactory;

public class UploadEnvironmentTemplateMain
{
	public static void main(String[] args)
	{
		new UploadEnvironmentTemplateCommand(new GlobalProcessState(args), new IOFactory(), new HttpClientFactory(), new DeployServerApiFactory(), JsonProvider.provider()).execute();
	}
}
