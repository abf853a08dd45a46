/*
 * Immutable holder for the settings of one download: credentials, server URL, entity name, output
 * path and an optional application name. Its getters only return the stored values.
 */
package ucd.pacc.download;

import java.nio.file.Path;

public class DownloadArguments {

    private final String user;
    private final String password;
    private final String url;
    private final String entityName;
    private final Path outputFile;
    /**
     * applicationName is null whenever the five-argument constructor is used.
     */
    private final String applicationName; // may be null

    public DownloadArguments(String user, String password, String url, String entityName, Path outputFile) {
        this(user, password, url, entityName, null, outputFile);
    }

    /**
     * applicationName sits before outputFile in this parameter list, so callers must pass them in
     * that order.
     */
    public DownloadArguments(String user, String password, String url, String entityName, String applicationName, Path outputFile) {
        this.user = user;
        this.password = password;
        this.url = url;
        this.entityName = entityName;
        this.applicationName = applicationName;
        this.outputFile = outputFile;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    public String getEntityName() {
        return entityName;
    }

    public Path getOutputFile() {
        return outputFile;
    }

    public String getApplicationName() {
        return applicationName;
    }
}
