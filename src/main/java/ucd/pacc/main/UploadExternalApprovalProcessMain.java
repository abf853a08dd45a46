/*
 * Entry point that runs the shared process upload command with default factories, choosing
 * putExternalApprovalProcess as the call that sends each uploaded process to the server.
 */
package ucd.pacc.main;

import javax.json.spi.JsonProvider;

import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.upload.UploaderFactory;
import ucd.pacc.util.IOFactory;

public class UploadExternalApprovalProcessMain
{
	public static void main(String[] args)
	{
		new UploadProcessCommand(new GlobalProcessState(args), new IOFactory(), new HttpClientFactory(), new DeployServerApiFactory(), JsonProvider.provider(), new UploaderFactory(), DeployServerApi::putExternalApprovalProcess).execute();
	}
}
