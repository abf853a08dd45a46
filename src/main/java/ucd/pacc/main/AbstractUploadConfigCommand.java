/*
 * Template for uploading one configuration entity from a local JSON or YAML file to the deploy
 * server. parseArguments validates the four command-line arguments and stores them.
 * processConfiguration then reads the file, converts YAML to JSON, parses it into the entity,
 * resolves its name, builds and uploads the payload, and runs a post-upload hook. Subclasses
 * provide each entity-specific step through the abstract methods. Each failure is printed to
 * stderr with a step-specific message and rethrown as IOException, which execute reports again as
 * an IO error.
 */
package ucd.pacc.main;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;

import javax.json.JsonObject;
import javax.json.spi.JsonProvider;
import javax.json.stream.JsonParsingException;

import org.apache.http.impl.client.CloseableHttpClient;

import ucd.pacc.http.DeployServerApi;
import ucd.pacc.http.DeployServerApiFactory;
import ucd.pacc.http.HttpClientFactory;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.FileTypeConverter;
import ucd.pacc.util.IOFactory;

public abstract class AbstractUploadConfigCommand<T> extends AbstractConfigurationCommand {

    /**
     * Immutable holder for user, password, server URL and input file, in command-line order.
     */
    protected static class Arguments {
        private final String user;
        private final String password;
        private final String url;
        private final Path inputFile;

        Arguments(String user, String password, String url, Path inputFile) {
            this.user = user;
            this.password = password;
            this.url = url;
            this.inputFile = inputFile;
        }

        String getUser() {
            return user;
        }

        String getPassword() {
            return password;
        }

        String getUrl() {
            return url;
        }

        Path getInputFile() {
            return inputFile;
        }
    }

    /**
     * Null until parseArguments succeeds; processConfiguration relies on execute having called
     * parseArguments first.
     */
    protected Arguments arguments;

    protected AbstractUploadConfigCommand(
        GlobalProcessState globalProcessState,
        IOFactory ioUtil,
        HttpClientFactory httpClientFactory,
        DeployServerApiFactory deployServerApiFactory,
        JsonProvider jsonProvider) {
        super(globalProcessState, ioUtil, httpClientFactory, deployServerApiFactory, jsonProvider);
    }

    protected abstract String getEntityTypeName();

    protected abstract String getUsageMessage();

    protected abstract String getEntityName(T entity);

    protected abstract T loadFromFileContent(String fileContent);

    protected abstract JsonObject buildPayload(T entity);

    protected abstract void uploadPayload(DeployServerApi deployServerApi, JsonObject payload)
        throws IOException, URISyntaxException;

    /**
     * Subclasses override this to push related settings after the main upload. IOExceptions thrown
     * here are sorted by processUpload.
     */
    protected void handlePostUpload(T entity, DeployServerApi deployServerApi) throws IOException {
        // Default no-op
    }

    @Override
    protected void parseArguments() throws BadArgumentException {
        // Expected order is user, password, server URL, input file; anything other than exactly
        // four arguments yields the usage message.
        String[] args = this.getGlobalProcessState().getArguments();

        if (args.length != 4) {
            throw new BadArgumentException(getUsageMessage());
        }

        // Validate URL
        if (!ErrorHandler.isValidUrl(args[2])) {
            throw new BadArgumentException("Invalid server URL.");
        }

        Path inputFile = Paths.get(args[3]);

        // The file's existence is checked before its type, so a missing "x.txt" is reported as
        // missing, not as the wrong type.
        if (!Files.exists(inputFile)) {
            throw new BadArgumentException("Input file does not exist: " + args[3]);
        }

        if (!ErrorHandler.isValidOperationFileType(args[3])) {
            throw new BadArgumentException(
                "Invalid input file type. Please provide: json/yaml/yml"
            );
        }

        this.arguments = new Arguments(args[0], args[1], args[2], inputFile);
    }

    @Override
    protected final void processConfiguration() throws IOException, GeneralSecurityException {
        processUpload(this.arguments);
    }

    private void processUpload(Arguments uploadArgs) throws IOException, GeneralSecurityException {
        String fileName = uploadArgs.getInputFile().getFileName().toString();
        String entityTypeName = getEntityTypeName();

        // Read file content
        String content;
        try {
            // The file is decoded as UTF-8 regardless of platform default.
            content = new String(Files.readAllBytes(uploadArgs.getInputFile()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            String errorMsg = "Failed to read input file for " + entityTypeName + " upload: " 
                + uploadArgs.getInputFile() + ". Ensure the file exists and is readable.";
            System.err.println(errorMsg);
            throw new IOException(errorMsg, e);
        }

        // Convert YAML to JSON if needed
        if (fileName.endsWith(".yml") || fileName.endsWith(".yaml")) {
            try {
                content = FileTypeConverter.yamlToJson(content);
            } catch (RuntimeException e) {
                String errorMsg = "Invalid YAML syntax in input file for " + entityTypeName + " upload: " 
                    + uploadArgs.getInputFile() + ". Please check YAML formatting. Error: " + e.getMessage();
                System.err.println(errorMsg);
                throw new IOException(errorMsg, e);
            }
        }

        // Parse JSON into the entity
        T entity;
        // JsonParsingException is caught first so its location can be reported. RuntimeException
        // comes last as the catch-all, and its order matters because the earlier types are runtime
        // exceptions too.
        try {
            entity = loadFromFileContent(content);
        } catch (JsonParsingException e) {
            String errorMsg = "Invalid JSON syntax in input file for " + entityTypeName + " upload: " 
                + uploadArgs.getInputFile() + ". Please verify the JSON structure is valid. Location: " 
                + e.getLocation() + ". Error: " + e.getMessage();
            System.err.println(errorMsg);
            throw new IOException(errorMsg, e);
        } catch (IllegalArgumentException e) {
            String errorMsg = "Invalid " + entityTypeName + " configuration in input file " + uploadArgs.getInputFile() 
                + ": " + e.getMessage() + ". Please check the JSON structure matches the expected format for " 
                + entityTypeName + ".";
            System.err.println(errorMsg);
            throw new IOException(errorMsg, e);
        } catch (RuntimeException e) {
            String errorMsg = "Failed to parse " + entityTypeName + " configuration from input file " 
                + uploadArgs.getInputFile() + ": " + e.getMessage() 
                + ". Verify all required fields are present and have correct data types.";
            System.err.println(errorMsg);
            throw new IOException(errorMsg, e);
        }

        String entityName;
        try {
            entityName = getEntityName(entity);
        } catch (RuntimeException e) {
            String errorMsg = "Unable to resolve " + entityTypeName + " name from input file " 
                + uploadArgs.getInputFile() + ". Ensure the 'name' field is present and valid. Error: " 
                + e.getMessage();
            System.err.println(errorMsg);
            throw new IOException(errorMsg, e);
        }
        // This is printed before any connection is made, once the file has parsed and named an
        // entity.
        System.out.println("Uploading " + entityTypeName + ": " + entityName);

        // The client is opened only after local parsing succeeds, so a bad file never contacts the
        // server. The try-with-resources closes it on every path.
        try (CloseableHttpClient httpClient =
            getHttpClientFactory().create(uploadArgs.getUser(), uploadArgs.getPassword())) {
            DeployServerApi deployServerApi =
                getDeployServerApiFactory().create(httpClient, uploadArgs.getUrl());

            // Build payload
            JsonObject payload;
            try {
                payload = buildPayload(entity);
            } catch (RuntimeException e) {
                String errorMsg = "Failed to build upload payload for " + entityTypeName + " '" + entityName 
                    + "'. Internal error during payload construction: " + e.getMessage();
                System.err.println(errorMsg);
                throw new IOException(errorMsg, e);
            }
            
            // Upload payload
            try {
                uploadPayload(deployServerApi, payload);
            } catch (IOException e) {
                // IOExceptions from the upload are rethrown unchanged, with no extra stderr
                // message; only URISyntaxException is wrapped.
                throw e;
            } catch (URISyntaxException e) {
                String errorMsg = "Invalid URI syntax when uploading " + entityTypeName + " '" + entityName 
                    + "': " + e.getMessage();
                System.err.println(errorMsg);
                throw new IOException(errorMsg, e);
            }
            
            // Post-upload handling
            try {
                handlePostUpload(entity, deployServerApi);
            } catch (IOException e) {
                // A message containing "already exists" or "upload failed" passes through as-is.
                // Any other hook failure is reported as a partial success, since the entity itself
                // was already uploaded.
                if (e.getMessage() != null && (e.getMessage().contains("already exists") 
                    || e.getMessage().contains("upload failed"))) {
                    throw e;
                }
                String errorMsg = "Post-upload sync failed for " + entityTypeName + " '" + entityName 
                    + "'. The " + entityTypeName + " was uploaded but additional operations " 
                    + "(properties, resources, teams, tags, webhooks) failed. Error: " + e.getMessage();
                System.err.println(errorMsg);
                throw new IOException(errorMsg, e);
            }

            // This line is reached only when both the upload and the hook completed without
            // throwing.
            System.out.println("Successfully uploaded " + entityTypeName + ": " 
                + entityName + " with all configurations");
        } catch (GeneralSecurityException e) {
            String errorMsg = "Security error during " + entityTypeName + " upload. Failed to establish secure connection: " 
                + e.getMessage();
            System.err.println(errorMsg);
            throw new IOException(errorMsg, e);
        }
    }
}
