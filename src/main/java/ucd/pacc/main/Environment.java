/*
 * Read-only view of a name-to-value environment map, with a debug flag fixed at construction by
 * whether PACC_DEBUG is present.
 */
package ucd.pacc.main;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

class Environment {
    private static final String PACC_DEBUG = "PACC_DEBUG";
    private final Map<String, String> environment;
    private final boolean debug;

    Environment(Map<String, String> environment) {
        this.environment = environment;
        Objects.requireNonNull(environment);
        // Runs after the field assignment because containsKey reads the map through getMap(); the
        // flag depends only on the key being present, whatever its value, and is never recomputed.
        debug = containsKey(PACC_DEBUG);
    }

    public Optional<String> get(String name) {
        Objects.requireNonNull(name);
        // Empty both when the name is absent and when it maps to null.
        return Optional.ofNullable(getMap().get(name));
    }

    public boolean containsKey(String name) {
        Objects.requireNonNull(name);
        return getMap().containsKey(name);
    }

    public Map<String, String> getMap() {
        return environment;
    }

    public boolean isDebug() {
        return debug;
    }
}
