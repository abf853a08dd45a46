package ucd.pacc.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * Runs authenticated GET requests against one server base URL through a single shared instance.
 */
public class ServerDataGetter {
    private static ServerDataGetter dataGetter = null;
    private final String url;
    private final String user;
    private final String password;

    private ServerDataGetter(String user, String password, String url) {
        this.user = user;
        this.password = password;
        this.url = url;
    }

    public static ServerDataGetter getServerDataGetter(String user, String password, String url) {
        // Only the first call's user, password and URL are used. Later calls get that instance
        // back and their arguments are ignored.
        if (dataGetter == null) {
            dataGetter = new ServerDataGetter(user, password, url);
        }
        return dataGetter;
    }

    /**
     * Returns the data from server based on the path passed as input parameter to the method.
     *
     * @param path get the path of url to get the data from server
     * @return String json file as String
     * @throws MissingDataException if the server return code is 204 or 404
     */
    public String getDataFromServer(String path) throws MissingDataException {

        // The path is appended as is, so it must start with "/" and already be encoded.
        String fullUrl = url + path;
        CredentialsProvider provider = new BasicCredentialsProvider();
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, password);
        provider.setCredentials(AuthScope.ANY, creds);

        new SSLContextBuilder();
        //Tries to the get the data from Server
        try ( CloseableHttpClient httpClient = HttpClients.custom(). //Get the CloseableHttpClient, closed automatically
                setSSLSocketFactory(getSslSocketFactory()).
                setDefaultCredentialsProvider(provider).
                build() ) {
            HttpGet httpGet = new HttpGet(fullUrl);
            httpGet.addHeader("Content-Type", "text");
            CloseableHttpResponse response = httpClient.execute(httpGet);

            // 204 and 404 raise the checked MissingDataException. Any code of 210 or above throws
            // RuntimeException. All other codes return the body.
            if (response.getStatusLine().getStatusCode() == 204 || response.getStatusLine().getStatusCode() == 404)
                throw new MissingDataException("");
            else if (response.getStatusLine().getStatusCode() >= 210) {
                throw new RuntimeException(" Unable to get data from server " + response.getStatusLine().getStatusCode());
            }
            return getResponseBody(response);
        } // end of auto close of httpClient
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This method will return the Response body as String. Response Body is received from the server
     *
     * @param response response from the server
     * @return Response body as String
     */
    private static String getResponseBody(CloseableHttpResponse response) {
        try {
            if (response.getEntity() == null) {
                throw new RuntimeException("Response from the server is null.");
            }
            // The server's JSON is UTF-8, whatever the platform default.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8))) {
                String line;
                StringBuilder responseBody = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so body lines are joined with nothing between
                    // them. JSON still parses, but multi-line text loses its breaks.
                    responseBody.append(line);
                }
                return responseBody.toString();
            }
        } catch (IOException e) {
            System.out.println("Unable to read response body.");
            e.printStackTrace();
            throw new RuntimeException("Unable to read response body CloseableHttpResponse.");
        }
    }

    /**
     * This method will return the SSLConnectionSocketFactory after initializing the appropriate values. It uses
     * the default trust material and host name verification of the platform.
     *
     * @return SSLConnectionSocketFactory
     * @throws RuntimeException If there is any exception while loading trust material
     */
    private SSLConnectionSocketFactory getSslSocketFactory() {
        try {
            return SSLConnectionSocketFactory.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Extends Throwable rather than Exception, so catch (Exception e) blocks do not catch it.
     * Callers must catch it by name or declare it.
     */
    public static class MissingDataException extends Throwable {
        MissingDataException(String msg) {
            super(msg);
        }
    }

    /**
     * Returns null until getServerDataGetter has been called once.
     */
    public static ServerDataGetter getDataGetter() {
        return dataGetter;
    }
}
