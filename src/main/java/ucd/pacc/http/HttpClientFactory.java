/*
 * Builds an Apache HttpClient that uses one set of Basic credentials and a default TLS context.
 * The credentials provider and the SSL socket factory are made fresh on each call, so every client
 * is independent.
 */
package ucd.pacc.http;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * Creates the HTTP client that talks to the deploy server over http or https, answering its Basic
 * authentication challenge with the user's credentials.
 */
public class HttpClientFactory {

    /**
     * The caller closes the client. The TLS context uses the platform's trust store and host name
     * checks; building it is what may throw GeneralSecurityException.
     */
    public CloseableHttpClient create(String user, String password) throws GeneralSecurityException {
        CredentialsProvider provider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to whatever host and port the client contacts.
        provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));

        // No trust material or key material is loaded, so the default context presents no client
        // certificate.
        SSLContext sslContext = SSLContextBuilder.create().build();

        // Other client settings, such as timeouts and connection pooling, stay at the
        // HttpClients.custom() defaults.
        return HttpClients.custom()
                .setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext))
                .setDefaultCredentialsProvider(provider)
                .build();
    }
}
