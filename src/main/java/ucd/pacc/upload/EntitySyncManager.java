/*
 * Reconciles the components linked to an application on the deploy server with a list of component
 * names from local config. syncApplicationComponents checks the application name, then the private
 * worker fetches the server's linked names, normalizes the local list, computes the two set
 * differences, and links missing components before unlinking extra ones. Each API call goes
 * through a small wrapper that turns checked exceptions into runtime exceptions. A failure on one
 * component is printed and skipped, while a failure fetching the server list aborts the whole sync
 * with one message. Nothing is returned; results appear only on standard output and standard
 * error.
 */
package ucd.pacc.upload;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;

import ucd.pacc.http.DeployServerApi;

/**
 * Synchronizes the components linked to an application with the local config.
 */
public class EntitySyncManager {

    /**
     * Server client used for every lookup, link and unlink; set once in the constructor and shared
     * by all calls.
     */
    private final DeployServerApi api;

    public EntitySyncManager(DeployServerApi api) {
        this.api = api;
    }

    /**
     * Sync components for an application (Application -> Component relationship)
     * @param applicationName The application name
     * @param localComponents List of component names from local config
     */
    public void syncApplicationComponents(String applicationName, List<String> localComponents) {
        // A null or empty application name makes the call a no-op with no server request.
        if (applicationName == null || applicationName.isEmpty()) {
            return;
        }
        
        syncComponentsWithValidation(applicationName, localComponents);
    }


    /**
     * Validates components exist before linking
     * Provides clear error messages and guidance
     */
    private void syncComponentsWithValidation(String applicationName, List<String> localComponents) {
        try {
            // If this throws, the outer catch reports it and no link or unlink is attempted.
            Set<String> serverComponents = getApplicationComponentsFromServer(applicationName);
            // Entries are trimmed, blank entries are dropped, and duplicates are collapsed with
            // first-seen order kept. A null list yields an empty set, so every component linked on
            // the server is then scheduled for removal.
            Set<String> localComponentSet = normalizeEntityList(localComponents);
            
            // Calculate differences
            Set<String> componentsToAdd = new LinkedHashSet<>(localComponentSet);
            // Example: local {a, b} and server {b, c} give componentsToAdd {a} and
            // componentsToRemove {c}, and b is left alone.
            componentsToAdd.removeAll(serverComponents);
            
            Set<String> componentsToRemove = new LinkedHashSet<>(serverComponents);
            componentsToRemove.removeAll(localComponentSet);
            
            if (componentsToAdd.isEmpty() && componentsToRemove.isEmpty()) {
                return;
            }
            
            // Add missing components with validation
            for (String componentName : componentsToAdd) {
                try {
                    // Check if component exists in system
                    if (!componentExistsInSystem(componentName)) {
                        System.err.printf("[EntitySyncManager] Component '%s' does not exist in the system. " +
                                "Please create the component first before linking to application '%s'.%n", 
                                componentName, applicationName);
                        // The missing component is not linked, and the remaining components are
                        // still processed.
                        continue;
                    }
                    
                    // Component exists, safe to link
                    addComponentToApplication(applicationName, componentName);
                } catch (Exception e) {
                    // This per-component catch keeps one failure from stopping the rest; the
                    // printed text is the wrapper exception's message.
                    System.err.printf("[EntitySyncManager] Failed to add component '%s' to application '%s': %s%n", 
                                    componentName, applicationName, e.getMessage());
                }
            }
            
            // Remove components that no longer exist in local config
            for (String componentName : componentsToRemove) {
                try {
                    System.out.printf("Removing component '%s' from application '%s'%n", 
                                    componentName, applicationName);
                    removeComponentFromApplication(applicationName, componentName);
                } catch (Exception e) {
                    System.err.printf("[EntitySyncManager] Failed to remove component '%s' from application '%s': %s%n", 
                                    componentName, applicationName, e.getMessage());
                }
            }
        } catch (Exception e) {
            System.err.printf("[EntitySyncManager] Failed to sync components for application '%s': %s%n", 
                             applicationName, e.getMessage());
        }
    }
    

    
    /**
     * Check if component exists in the system
     * @param componentName Component name to check
     * @return true if component exists, false otherwise
     */
    private boolean componentExistsInSystem(String componentName) {
        try {
            return api.getComponent(componentName).isPresent();
        } catch (IOException e) {
            // A lookup failure is raised, so the caller reports it instead of "does not exist".
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    /**
     * Returns the trimmed, non-empty names from the application's "components" array, in server
     * order. A missing application returns an empty set, which makes every local component an
     * addition and none a removal. An IOException is rethrown as a RuntimeException.
     */
    private Set<String> getApplicationComponentsFromServer(String applicationName) {
    Set<String> result = new LinkedHashSet<>();
    try {

        Optional<JsonObject> appOpt = api.getApplication(applicationName);

        if (!appOpt.isPresent()) {
            System.err.println("Application not found on server: " + applicationName);
            return result;
        }

        JsonObject app = appOpt.get();

        // A missing or JSON-null "components" key counts as no linked components.
        if (app.containsKey("components") && !app.isNull("components")) {

            JsonArray componentsArray = app.getJsonArray("components");

            for (int i = 0; i < componentsArray.size(); i++) {
                JsonObject compObj = componentsArray.getJsonObject(i);
                // Entries without a "name" default to the empty string and are skipped. Names are
                // trimmed so they compare equal to the trimmed local names.
                String name = compObj.getString("name", "");

                if (!name.isEmpty()) {
                    result.add(name.trim());
                }
            }
        }
        return result;
    } catch (IOException e) {
        throw new RuntimeException("Failed to fetch application components: " + applicationName, e);
    }
}
    
    /**
     * Converts the API's checked exceptions to RuntimeException so the caller's per-component
     * catch handles them.
     */
    private void addComponentToApplication(String applicationName, String componentName) {
        try {
            api.addComponentToApplication(applicationName, componentName);
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException("Failed to add component to application", e);
        }
    }
    
    private void removeComponentFromApplication(String applicationName, String componentName) {
        try {
            api.removeComponentFromApplication(applicationName, componentName);
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException("Failed to remove component from application", e);
        }
    }

    private Set<String> normalizeEntityList(List<String> entities) {
        if (entities == null) {
            return new LinkedHashSet<>();
        }
        return entities.stream()
                .filter(e -> e != null && !e.trim().isEmpty())
                .map(String::trim)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
