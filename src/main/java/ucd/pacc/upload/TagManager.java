/*
 * Reconciles the tags attached to applications, components and component templates on the deploy
 * server with the tags listed in local config. For applications and components, processTags passes
 * the entity name, the local tag list, a fetch function and add and remove functions to
 * processTagsGeneric, which diffs tag names and calls the name-based API. Component templates take
 * a separate path. The template ID is read from the info endpoint and tag IDs from its "tags"
 * array, because linking uses the template ID and unlinking needs both IDs. Single tag failures
 * are printed and skipped, and a failed fetch ends that entity's sync with one message.
 */
package ucd.pacc.upload;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;

import ucd.pacc.http.DeployServerApi;
import ucd.pacc.model.config.Application;
import ucd.pacc.model.config.Component;
import ucd.pacc.model.config.ComponentTemplate;
import ucd.pacc.model.config.Tag;

/**
 * Synchronizes tags between local config and server
 * for applications, components and component templates
 */
public class TagManager {

    /**
     * Server client shared by every fetcher and tag action; set once in the constructor.
     */
    private final DeployServerApi api;

    public TagManager(DeployServerApi api) {
        this.api = api;
    }

    /**
     * Sync tags for an Application
     * Reads existing server tags from the "tags" array of the API response
     */
    public void processTags(Application application) {
        // An application without a name is skipped with no server call.
        if (application == null || application.name == null || application.name.isEmpty()) {
            return;
        }
        // Application tags are read from tagMappings, not from a field named tags.
        processTagsGeneric(
            application.name,
            application.tagMappings,
            this::getApplicationFromServer,
            this::addTagToApplication,
            this::removeTagFromApplication,
            "application"
        );
    }

    /**
     * Sync tags for a Component
     * Reads existing server tags from the "tags" array of the API response
     */
    public void processTags(Component component) {
        if (component == null || component.name == null || component.name.isEmpty()) {
            return;
        }
        // Component tags come from the tags field, and the lookup, add and remove calls go through
        // the component endpoints.
        processTagsGeneric(
            component.name,
            component.tags,
            this::getComponentFromServer,
            this::addTagToComponent,
            this::removeTagFromComponent,
            "component"
        );
    }

    /**
     * Sync tags for a ComponentTemplate (uses ID-based API)
     */
    public void processTags(ComponentTemplate template) {
        // A null template or an empty name ends the call before any request.
        if (template == null || template.name == null || template.name.isEmpty()) return;
        try {
            // Use the info endpoint to obtain the template ID.
            Optional<JsonObject> serverEntityOpt = getComponentTemplateInfoFromServer(template.name);
            if (!serverEntityOpt.isPresent()) {
                System.out.println("Component template not found on server when syncing tags: " + template.name);
                return;
            }
            JsonObject serverEntity = serverEntityOpt.get();
            // A missing "id" becomes "", which stops the sync here because the ID-based calls need
            // it.
            String templateId = serverEntity.getString("id", "");
            if (templateId.isEmpty()) {
                System.err.println("[TagManager] Component template '" + template.name + "' has no ID on server. Cannot sync tags.");
                return;
            }

            // Map server tag names -> ids
            Map<String, String> serverTagNameToId = extractServerTagNameToId(serverEntity);
            Set<String> serverTagNames = serverTagNameToId.keySet();

            // Local tags
            List<Tag> localTagsList = template.tags == null ? Collections.emptyList() : template.tags;
            // Local names are trimmed, null and blank entries are dropped, and duplicates are
            // collapsed with first-seen order kept. A null tag list counts as empty, so every
            // server tag is then removed.
            Set<String> localTagNames = localTagsList.stream()
                .filter(t -> t != null && t.name != null && !t.name.isEmpty())
                .map(t -> t.name.trim())
                .collect(Collectors.toCollection(LinkedHashSet::new));

            // Diff
            Set<String> tagsToAdd = new LinkedHashSet<>(localTagNames);
            // Example: local {prod, web} and server {web, old} give tagsToAdd {prod} and
            // tagsToRemove {old}.
            tagsToAdd.removeAll(serverTagNames);

            Set<String> tagsToRemove = new LinkedHashSet<>(serverTagNames);
            tagsToRemove.removeAll(localTagNames);

            // Add tags by template ID and tag name
            for (String tagName : tagsToAdd) {
                try {
                    // Linking takes the template ID and the tag's name.
                    api.addTagToComponentTemplate(templateId, tagName);
                } catch (Exception e) {
                    System.err.println("[TagManager] Failed to link tag '" + tagName + "' to component template '" + template.name + "': " + e.getMessage());
                }
            }

            // Remove tags using ID-based API
            for (String tagName : tagsToRemove) {
                // Unlinking needs the tag's server ID, looked up by name in the map built above.
                String tagId = serverTagNameToId.get(tagName);
                if (tagId != null && !tagId.isEmpty()) {
                    try {
                        // Arguments go tag ID first, then template ID.
                        api.deleteTagFromComponentTemplate(tagId, templateId);
                    } catch (Exception e) {
                        System.err.println("[TagManager] Failed to unlink tag '" + tagName + "' from component template '" + template.name + "': " + e.getMessage());
                    }
                } else {
                    System.err.println("[TagManager] Cannot remove tag '" + tagName + "' from component template '" + template.name + "': tag ID not found.");
                }
            }
        } catch (Exception e) {
            // Reached when a fetch or JSON read fails outside the per-tag catches; processing of
            // this template stops there.
            System.err.println("[TagManager] Failed to sync tags for component template '" + template.name + "': " + e.getMessage());
        }
    }

    /**
     * Generic tag synchronization logic
     * @param entityName The entity name
     * @param localTags List of local tags
     * @param serverFetcher Function to fetch server entity
     * @param tagAdder Function to add tag
     * @param tagRemover Function to remove tag
     * @param entityType Entity type for logging
     */
    private void processTagsGeneric(
            String entityName,
            List<Tag> localTags,
            Function<String, Optional<JsonObject>> serverFetcher,
            BiConsumer<String, String> tagAdder,
            BiConsumer<String, String> tagRemover,
            String entityType
    ) {
        try {
            // The fetcher wraps IOException in RuntimeException, which the outer catch reports.
            Optional<JsonObject> serverEntityOpt = serverFetcher.apply(entityName);
            if (!serverEntityOpt.isPresent()) {
                // A missing entity is reported on standard output, not standard error, and ends
                // the sync for it.
                System.out.println(capitalize(entityType) + " not found on server when syncing tags: " + entityName);
                return;
            }
            JsonObject serverEntity = serverEntityOpt.get();
            // Only names are needed here, because the add and remove functions work by entity name
            // and tag name.
            Set<String> serverTagNames = extractServerTagNames(serverEntity);

            List<Tag> localTagsList = localTags == null ? Collections.emptyList() : localTags;
            Set<String> localTagNames = localTagsList.stream()
                    .filter(t -> t != null && t.name != null && !t.name.isEmpty())
                    .map(t -> t.name.trim())
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            Set<String> tagsToAdd = new LinkedHashSet<>(localTagNames);
            // Names found only in local config are added, and names found only on the server are
            // removed.
            tagsToAdd.removeAll(serverTagNames);

            Set<String> tagsToRemove = new LinkedHashSet<>(serverTagNames);
            tagsToRemove.removeAll(localTagNames);

            // Additions run before removals. The functions passed in throw RuntimeException on API
            // errors, and the catch reports each failing tag separately.
            for (String tagName : tagsToAdd) {
                try {
                    tagAdder.accept(entityName, tagName);
                } catch (Exception e) {
                    System.err.println("[TagManager] Failed to link tag '" + tagName + "' to " + entityType + " '" + entityName + "': " + e.getMessage());
                }
            }

            for (String tagName : tagsToRemove) {
                try {
                    tagRemover.accept(entityName, tagName);
                } catch (Exception e) {
                    System.err.println("[TagManager] Failed to unlink tag '" + tagName + "' from " + entityType + " '" + entityName + "': " + e.getMessage());
                }
            }
        } catch (Exception e) {
            System.err.println("[TagManager] Failed to sync tags for " + entityType + " '" + entityName + "': " + e.getMessage());
        }
    }

    // ==================== Server Fetchers ====================

    private Optional<JsonObject> getApplicationFromServer(String name) {
        try {
            return api.getApplication(name);
        } catch (IOException e) {
            throw new RuntimeException("Failed to fetch application: " + name, e);
        }
    }

    private Optional<JsonObject> getComponentFromServer(String name) {
        try {
            return api.getComponent(name);
        } catch (IOException e) {
            throw new RuntimeException("Failed to fetch component: " + name, e);
        }
    }

    private Optional<JsonObject> getComponentTemplateFromServer(String name) {
        try {
            return api.getComponentTemplate(name);
        } catch (IOException e) {
            throw new RuntimeException("Failed to fetch component template: " + name, e);
        }
    }

    /**
     * The info response supplies the "id" and "tags" fields that drive the template sync.
     */
    private Optional<JsonObject> getComponentTemplateInfoFromServer(String name) {
        try {
            return api.getComponentTemplateInfo(name);
        } catch (IOException e) {
            throw new RuntimeException("Failed to fetch component template info: " + name, e);
        }
    }

    // ==================== Tag Actions ====================

    private void addTagToApplication(String entityName, String tagName) {
        // Checked API exceptions become RuntimeException so this method fits BiConsumer and its
        // errors are reported by the per-tag catch.
        try {
            api.uploadTagToApplication(entityName, tagName);
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException("Failed to add tag to application", e);
        }
    }

    private void addTagToComponent(String entityName, String tagName) {
        try {
            api.addTagToComponent(entityName, tagName);
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException("Failed to add tag to component", e);
        }
    }

    private void removeTagFromApplication(String entityName, String tagName) {
        try {
            api.deleteTagFromApplication(entityName, tagName);
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException("Failed to remove tag from application", e);
        }
    }

    private void removeTagFromComponent(String entityName, String tagName) {
        try {
            api.deleteTagFromComponent(entityName, tagName);
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException("Failed to remove tag from component", e);
        }
    }

    // ==================== Extractors ====================

    /**
     * Extract both tag name and ID from server entity JSON
     */
    private Map<String, String> extractServerTagNameToId(JsonObject serverEntity) {
        Map<String, String> result = new LinkedHashMap<>();
        // A missing or JSON-null "tags" key gives an empty map.
        if (serverEntity == null || !serverEntity.containsKey("tags") || serverEntity.isNull("tags")) {
            return result;
        }
        JsonArray tagsArray = serverEntity.getJsonArray("tags");
        if (tagsArray == null) return result;
        for (int i = 0; i < tagsArray.size(); i++) {
            JsonObject tagObj = tagsArray.getJsonObject(i);
            // Null entries in the array are skipped.
            if (tagObj != null) {
                String name = tagObj.getString("name", "");
                String id = tagObj.getString("id", "");
                if (!name.isEmpty() && !id.isEmpty()) {
                    // Names are trimmed to match local names, and ids are kept as sent. A later
                    // entry with the same name overwrites the earlier one's id.
                    result.put(name.trim(), id);
                }
            }
        }
        return result;
    }

    /**
     * Extract only tag names from server entity JSON
     */
    private Set<String> extractServerTagNames(JsonObject serverEntity) {
        Set<String> result = new LinkedHashSet<>();
        // An absent or JSON-null "tags" key means the entity has no server tags.
        if (serverEntity == null || !serverEntity.containsKey("tags") || serverEntity.isNull("tags")) {
            return result;
        }
        JsonArray tagsArray = serverEntity.getJsonArray("tags");
        if (tagsArray == null) return result;
        for (int i = 0; i < tagsArray.size(); i++) {
            JsonObject tagObj = tagsArray.getJsonObject(i);
            if (tagObj != null) {
                // Missing names default to "" and are skipped.
                String name = tagObj.getString("name", "");
                if (name != null && !name.isEmpty()) {
                    result.add(name.trim());
                }
            }
        }
        return result;
    }

    private static String capitalize(String str) {
        // Null and empty input are returned unchanged.
        if (str == null || str.isEmpty()) return str;
        // Only the first character is upper-cased, so "component" becomes "Component".
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
