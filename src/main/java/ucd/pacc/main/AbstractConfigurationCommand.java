/*
 * Base for configuration commands that talk to the deploy server. doCommand simply delegates to
 * processConfiguration, and the factories held here create the HTTP client and API wrapper.
 * processDownload is the shared download path: it fetches one named entity as JSON through a
 * caller-supplied downloader, converts it with a factory function, and writes it with a
 * ConfigWriter. The entity is written into a directory named after the entity, in YAML or JSON
 * depending on the output file's extension.
 */
package ucd.pacc.main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.CharsetEncoder;
import java.security.GeneralSecurityException;
import java.util.Optional;
import java.util.function.Function;

import javax.json.JsonObject;
import javax.json.spi.JsonProvider;

import org.apache.http.impl.client.CloseableHttpClient;

import ucd.pacc.download.DownloadArguments;
import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.parser.ParseException;
import ucd.pacc.util.IOFactory;

abstract class AbstractConfigurationCommand extends AbstractCommand {

    private final HttpClientFactory httpClientFactory;
    private final DeployServerApiFactory deployServerApiFactory;
    private final JsonProvider jsonProvider;
    
    protected AbstractConfigurationCommand(
        GlobalProcessState globalProcessState,
        IOFactory ioUtil,
        HttpClientFactory httpClientFactory,
        DeployServerApiFactory deployServerApiFactory,
        JsonProvider jsonProvider) {

        super(globalProcessState, ioUtil);
        
        this.httpClientFactory = httpClientFactory;
        this.deployServerApiFactory = deployServerApiFactory;
        this.jsonProvider = jsonProvider;
    }

    @Override
    protected void doCommand() throws ParseException, IOException, GeneralSecurityException {
        processConfiguration();
    }
    
    protected abstract void processConfiguration() 
        throws ParseException, IOException, GeneralSecurityException;
    
    @Override
    protected abstract void parseArguments() throws BadArgumentException;
    
    protected HttpClientFactory getHttpClientFactory() {
        return this.httpClientFactory;
    }
    
    protected DeployServerApiFactory getDeployServerApiFactory() {
        return this.deployServerApiFactory;
    }
    
    // Common download functionality: fetches an entity and writes it to <entityName>/<output file>
    protected <T> void processDownload(
            DownloadArguments downloadArguments,
            String entityType,
            EntityDownloader downloader,
            Function<JsonObject, T> factory,
            ConfigWriter<T> writer) throws IOException {
        
        CharsetEncoder charSetEncoder = getCharset().newEncoder();
        
        String entityName = downloadArguments.getEntityName();
        // The entity name is used directly as a directory path, relative to the working directory.
        File outputDirectory = new File(entityName);
        
        // A directory that already exists is reused. Only a failed mkdirs on a missing directory
        // aborts the download before any network call.
        if (!outputDirectory.exists() && !outputDirectory.mkdirs()) {
            throw new IOException("Failed to create output directory: " + outputDirectory.getAbsolutePath());
        }
        
        // Only the last path element of the requested output file is kept. For example,
        // "out/app.json" with entity "app" is written to "app/app.json".
        File outputFile = new File(outputDirectory,
                                   downloadArguments.getOutputFile().getFileName().toString());
        
        String fileName = downloadArguments.getOutputFile().getFileName().toString();
        String outputFileType = determineFileType(fileName);
        
        // The client is closed on every exit path, including failures. The output file is opened
        // only once the entity is fetched and converted, so a failed download leaves it as it was.
        try (CloseableHttpClient httpClient = getHttpClientFactory().create(
                downloadArguments.getUser(), downloadArguments.getPassword())) {
            
            DeployServerApi deployServerApi = getDeployServerApiFactory().create(
                    httpClient, downloadArguments.getUrl());

            Optional<JsonObject> entityJson;

            try {
                // Fetch failures are rewrapped so the message names the entity type and entity
                // name.
                entityJson = downloader.download(deployServerApi, entityName);
            } catch (IOException e) {
                throw new IOException("Failed to fetch " + entityType + " '" + entityName
                    + "' from server: " + e.getMessage(), e);
            }

            // An empty Optional from the downloader is treated as "not found" and reported as an
            // IOException.
            if (!entityJson.isPresent()) {
                throw new IOException("No " + entityType + " named '" + entityName
                    + "' was returned by the server.");
            }

            T entity;

            try {
                // Any unchecked exception from the conversion function is reported as an invalid
                // payload rather than escaping as a runtime error.
                entity = factory.apply(entityJson.get());
            } catch (RuntimeException e) {
                throw new IOException("Downloaded " + entityType + " payload for '" + entityName
                    + "' is invalid: " + e.getMessage(), e);
            }

            // The file is created or overwritten only after a successful conversion.
            try (BufferedWriter fileWriter = getIOFactory().fileWriter(outputFile.toPath(), charSetEncoder)) {
                writer.writeToFile(entity, outputFileType, fileWriter);
            } catch (IOException e) {
                throw new IOException("Failed to write downloaded " + entityType + " to file '"
                    + outputFile.getAbsolutePath() + "': " + e.getMessage(), e);
            }

            // The success message goes straight to System.out rather than the process state's
            // streams.
            System.out.println("Finished downloading: " + entityName);
            
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to create secure connection for downloading " + entityType
                + " '" + entityName + "': " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IOException("Download failed for " + entityType + " '" + entityName + "': " + e.getMessage(), e);
        }
    }
    
    private String determineFileType(String fileName) {
        // The extension check ignores case. "app.YAML" gives "yml", while "app.txt" or a name with
        // no extension gives "json".
        return fileName.toLowerCase().endsWith(".yml") || fileName.toLowerCase().endsWith(".yaml") ? "yml" : "json";
    }
    
    /**
     * Functional interface for downloading entities
     */
    @FunctionalInterface
    protected interface EntityDownloader {
        /**
         * Returns an empty Optional when the server has no entity of that name; processDownload
         * turns that into an error.
         */
        Optional<JsonObject> download(DeployServerApi deployServerApi, String entityName) throws IOException;
    }
}
