/*
 * Holds the server credentials plus optional names for a component, an application and their
 * processes, all fixed once built. Values are gathered through the nested Builder, whose chained
 * setters can be called in any order and repeatedly, the last call winning, before build copies
 * them into the final fields. isComplete and getMissingFields judge only the three credentials and
 * treat null and empty alike, while each has...Context method reports whether its own optional
 * name is non-empty.
 */
package ucd.pacc.config;

import java.util.Optional;

/**
 * Immutable configuration object for CAC application.
 *
 * Contains credentials and optional context information.
 * Use the Builder to construct instances.
 */
public class CacConfig {

    /**
     * Only these three credentials decide isComplete and getMissingFields; the optional names
     * never affect them.
     */
    private final String serverUrl;
    private final String username;
    /**
     * Kept exactly as given; toString masks it so it is never printed.
     */
    private final String password;

    // Optional context fields
    private final String componentName;
    private final String applicationName;
    private final String appProcessName;
    private final String compProcessName;
    /**
     * These two process-owner names have their own has...Context checks and are not tied to
     * componentName or applicationName.
     */
    private final String compProcessComponentName;
    private final String appProcessApplicationName;

    /**
     * Private, so instances come only from Builder.build; every builder field is copied here, so
     * later builder calls don't change an already built config.
     */
    private CacConfig(Builder builder) {
        this.serverUrl = builder.serverUrl;
        this.username = builder.username;
        this.password = builder.password;
        this.componentName = builder.componentName;
        this.applicationName = builder.applicationName;
        this.appProcessName = builder.appProcessName;
        this.compProcessName = builder.compProcessName;
        this.compProcessComponentName = builder.compProcessComponentName;
        this.appProcessApplicationName = builder.appProcessApplicationName;
    }

    /**
     * Creates a new Builder instance.
     *
     * @return new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for constructing CacConfig instances.
     */
    public static class Builder {
        private String serverUrl;
        private String username;
        private String password;
        private String componentName;
        private String applicationName;
        private String appProcessName;
        private String compProcessName;
        private String compProcessComponentName;
        private String appProcessApplicationName;

        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder componentName(String componentName) {
            this.componentName = componentName;
            return this;
        }

        public Builder applicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Builder appProcessName(String appProcessName) {
            this.appProcessName = appProcessName;
            return this;
        }

        public Builder compProcessName(String compProcessName) {
            this.compProcessName = compProcessName;
            return this;
        }

        public Builder compProcessComponentName(String compProcessComponentName) {
            this.compProcessComponentName = compProcessComponentName;
            return this;
        }

        public Builder appProcessApplicationName(String appProcessApplicationName) {
            this.appProcessApplicationName = appProcessApplicationName;
            return this;
        }

        /**
         * Builds the CacConfig instance.
         *
         * @return new CacConfig
         */
        public CacConfig build() {
            // A builder can be reused: each call makes a new config from its current values, and
            // any field never set stays null.
            return new CacConfig(this);
        }
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getComponentName() {
        return componentName;
    }

    /**
     * Null and empty both mean no context, but a name of only spaces still counts as present.
     */
    public boolean hasComponentContext() {
        return componentName != null && !componentName.isEmpty();
    }

    public String getApplicationName() {
        return applicationName;
    }

    public boolean hasApplicationContext() {
        return applicationName != null && !applicationName.isEmpty();
    }

    public String getAppProcessName() {
        return appProcessName;
    }

    public boolean hasAppProcessContext() {
        return appProcessName != null && !appProcessName.isEmpty();
    }

    public String getCompProcessName() {
        return compProcessName;
    }

    public boolean hasCompProcessContext() {
        return compProcessName != null && !compProcessName.isEmpty();
    }

    public String getCompProcessComponentName() {
        return compProcessComponentName;
    }

    public boolean hasCompProcessComponentContext() {
        return compProcessComponentName != null && !compProcessComponentName.isEmpty();
    }

    public String getAppProcessApplicationName() {
        return appProcessApplicationName;
    }

    public boolean hasAppProcessApplicationContext() {
        return appProcessApplicationName != null && !appProcessApplicationName.isEmpty();
    }

    /**
     * Validates if all required credentials are present.
     *
     * @return true if all required fields are non-empty
     */
    public boolean isComplete() {
        // For example, a set serverUrl, an empty username and a set password give false.
        return serverUrl != null && !serverUrl.isEmpty()
            && username != null && !username.isEmpty()
            && password != null && !password.isEmpty();
    }

    /**
     * Gets a human-readable description of missing fields.
     *
     * @return description of missing fields, empty Optional if complete
     */
    public Optional<String> getMissingFields() {
        // Each missing credential appends its key name and a space; trim drops the trailing space,
        // so a missing username and password yield "username password".
        StringBuilder missing = new StringBuilder();

        if (serverUrl == null || serverUrl.isEmpty()) {
            missing.append("server-url ");
        }
        if (username == null || username.isEmpty()) {
            missing.append("username ");
        }
        if (password == null || password.isEmpty()) {
            missing.append("password ");
        }

        // The text is empty exactly when isComplete would return true, so the two methods always
        // agree.
        return missing.length() > 0 ? Optional.of(missing.toString().trim()) : Optional.empty();
    }

    @Override
    public String toString() {
        // The password is left out of the arguments and replaced by a fixed mask, so the eight
        // placeholders match the eight arguments; adding a field needs both updated, and null
        // values print as "null".
        return String.format(
            "Cac Config {serverUrl='%s', username='%s', password='***', " +
            "componentName='%s', applicationName='%s', appProcessName='%s', " +
            "compProcessName='%s', compProcessComponentName='%s', appProcessApplicationName='%s'}",
            serverUrl, username,
            componentName, applicationName, appProcessName,
            compProcessName, compProcessComponentName, appProcessApplicationName
        );
    }
}
