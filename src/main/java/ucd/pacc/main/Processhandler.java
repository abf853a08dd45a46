package ucd.pacc.main;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Creates a process on the server with one authenticated PUT of a JSON body and reads the new id
 * from the reply.
 */
public class Processhandler {
    private final String url;
    /**
     * Matched by substring in getUrlForCommandType. A value naming neither ComponentProcessMain
     * nor ApplicationProcessMain creates a generic process.
     */
    private final String uploadMethodName;
    private final String jsonText;
    private String user;
    private String pwd;

    public Processhandler(String url, String uploadMethodName, String jsonText, String user, String pwd) {
        this.url = url;
        this.uploadMethodName = uploadMethodName;
        this.jsonText = jsonText;
        this.user = user;
        this.pwd = pwd;
    }

    public String createNewProcessAndGetId() throws IOException {
        CloseableHttpResponse response = createProcessAndGetResponseFromServer(jsonText);
        return getProcessIdFromResponseBody(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
    }

    private String getProcessIdFromResponseBody(String responseBody) { //the responseBody is the jsonText come from the response
        JsonReader jsonReader = Json.createReader(new StringReader(responseBody));
        JsonObject jsonObject = jsonReader.readObject();
        return jsonObject.getString("id");
    }

    private CloseableHttpResponse createProcessAndGetResponseFromServer(String requestBody) {
        CloseableHttpResponse response = null;
        String urlToCreateProcess = getUrlForCommandType();
        // add auth using user name password
        CredentialsProvider provider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to whatever host and port the client contacts.
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, pwd);
        provider.setCredentials(AuthScope.ANY, creds);

        try {
            // Platform-default socket factory, with the default trust store and host name checks.
            final SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();
            //Get the CloseableHttpClient
            try (CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(sslsf).setDefaultCredentialsProvider(provider).build()) {

                HttpPut httpPut = new HttpPut(urlToCreateProcess);
                httpPut.addHeader("Content-Type", "application/json");
                // The body is sent as UTF-8 regardless of the platform default charset.
                StringEntity entity = new StringEntity(requestBody, StandardCharsets.UTF_8);

                httpPut.setEntity(entity);
                response = httpClient.execute(httpPut);
                // The body is read into memory here, before the client and its connection close.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));

            } // end of auto close of httpClient

        } catch (Exception e) {
            // A failed request is raised with its cause rather than returned as a null response.
            throw new IllegalStateException("Unable to create the process: " + e.getMessage(), e);
        }

        return response;
    }

    /**
     * The method returns the URL to create the process, based on the uploadMethodName value - component, application or generic process
     *
     * @return url
     */
    private String getUrlForCommandType() {
        String urlToCreateProcess = "";
        // The component check runs first, so an uploadMethodName containing both markers creates a
        // component process.
        if (uploadMethodName.contains("ComponentProcessMain"))
            urlToCreateProcess = url + "/cli/componentProcess/create";
        else if (uploadMethodName.contains("ApplicationProcessMain"))
            urlToCreateProcess = url + "/cli/applicationProcess/create";
        else {
            urlToCreateProcess = url + "/cli/process/create";

        }
        return urlToCreateProcess;
    }
}
