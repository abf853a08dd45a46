package ucd.pacc.http;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Factory class for creating DeployServerApi instances.
 */
public class DeployServerApiFactory {
    
    /**
     * Creates a DeployServerApi instance.
     * 
     * @param httpClient the HTTP client to use
     * @param serverUrl the server URL
     * @return a new DeployServerApi instance
     */
    public DeployServerApi create(CloseableHttpClient httpClient, String serverUrl) {
        // Builds a new DeployServerApi on each call and does not close httpClient; processDownload
        // and processUpload close it at the end of their try-with-resources block.
        return new DeployServerApi(httpClient, serverUrl);
    }

    /**
     * Creates a DeployServerApi instance; the extra parameter is currently ignored.
     * 
     * @param httpClient the HTTP client to use
     * @param serverUrl the server URL
     * @param manager unused
     * @return a new DeployServerApi instance
     */
    public DeployServerApi createNew(CloseableHttpClient httpClient, String serverUrl, String manager) {
        return new DeployServerApi(httpClient, serverUrl);
    }
}
