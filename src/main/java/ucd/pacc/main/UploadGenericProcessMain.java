/*
 * Entry point reusing the same process upload command, differing from the external approval one
 * only in passing putGenericProcess as the server call.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.upload.UploaderFactory;
import ucd.pacc.util.IOFactory;

public class UploadGenericProcessMain
{
	public static void main(String[] args)
	{
		new UploadProcessCommand(new GlobalProcessState(args), new IOFactory(), new HttpClientFactory(), new DeployServerApiFactory(), JsonProvider.provider(), new UploaderFactory(), DeployServerApi::putGenericProcess).execute();
	}
}
