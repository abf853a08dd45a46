/*
 * Fills a Component from raw JSON: readBaseAttributes first applies the shared fields through the
 * base class's readCommonAttributes, then reads the component-only fields, each falling back to a
 * fixed default when its key is absent.
 */
package ucd.pacc;

import javax.json.JsonObject;

import ucd.pacc.model.config.Component;

/**
 * Handler for Standard Component JSON data.
 */
public class ComponentHandler extends BaseComponentDataHandler {

    /**
     * Specific deserialization for Component attributes.
     * Calls common attributes and adds component-only fields.
     */
    protected void readBaseAttributes(JsonObject raw, Component component) {
        // A null argument makes the method return silently rather than throw, the same as
        // readCommonAttributes.
        if (raw == null || component == null) {
            return;
        }

        // Common fields
        readCommonAttributes(raw, component);

        // Specific fields
        component.created = raw.containsKey("created")
                ? raw.getJsonNumber("created").longValue()
                : 1768976207514L;
        // Absent keys leave cleanup counts and qualifiers at 0, while useVfs and active default to
        // true.
        component.ignoreQualifiers = raw.getInt("ignoreQualifiers", 0);
        component.useVfs = raw.getBoolean("useVfs", true);
        component.active = raw.getBoolean("active", true);
        component.deleted = raw.getBoolean("deleted", false);

        component.defaultVersionType = raw.getString("defaultVersionType", "FULL");
        component.cleanupDaysToKeep = raw.getInt("cleanupDaysToKeep", 0);
        component.cleanupCountToKeep = raw.getInt("cleanupCountToKeep", 0);
    }

}
