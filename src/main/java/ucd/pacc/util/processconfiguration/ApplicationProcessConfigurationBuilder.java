/*
 * Turns the JSON text of an application process into an ApplicationProcessConfigurations by
 * looking up top-level keys with JsonDataFinder path expressions. build() creates the model and
 * calls one reader per key. Each reader returns an Optional, and only present values are copied
 * in, so missing keys leave the model's own defaults. The two enum readers upper-case the text and
 * check it against the constant names before calling valueOf, so unknown text is dropped instead
 * of throwing. Version presets are turned into a JSONArray and passed to
 * getVersionPresetForProcess, which accepts a single entry.
 */
package ucd.pacc.util.processconfiguration;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.model.ApplicationProcessConfigurations;
import ucd.pacc.model.VersionPresets;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.JsonDataFinder;

/**
 * Reads only the inherited json text, which generateConfigurations sets before it calls build().
 */
public class ApplicationProcessConfigurationBuilder extends ProcessConfigurationBuilder<ApplicationProcessConfigurations> {

    @Override
    ApplicationProcessConfigurations build() {
        ApplicationProcessConfigurations processConfigurations =
                new ApplicationProcessConfigurations();

        this.getInventoryManagementTypeFromJson()
                .ifPresent(processConfigurations::setInvMgmtType);

        this.getOfflineHandling()
                .ifPresent(processConfigurations::setOfflineAgentHandling);

        this.getRequiredRoleNameFromJson()
                .ifPresent(processConfigurations::setRequiredRoleNames);

        // Unlike the other keys, this setter is called even when nothing was found, and then
        // receives an empty Optional.
        processConfigurations.setVersionPresets(this.getVersionPresetsFromJson());

        this.getDisableSnapshotFromJson()
                .ifPresent(processConfigurations::setDisableSnapshots);

        return processConfigurations;
    }

    Optional<ApplicationProcessConfigurations.InventoryManagement> getInventoryManagementTypeFromJson() {
        // Text whose upper-cased form matches no constant gives an empty Optional, so it is
        // ignored. A non-string value throws ClassCastException at the cast.
        return JsonDataFinder.findDataInJson(this.json, "$.inventoryManagementType")
                .map(o -> (String) o)
                .map(String::toUpperCase)
                .filter(isInventoryManagementInputValid())
                .map(ApplicationProcessConfigurations.InventoryManagement::valueOf);
    }

    Optional<ApplicationProcessConfigurations.OfflineHandling> getOfflineHandling() {
        return JsonDataFinder.findDataInJson(this.json, "$.offlineAgentHandling")
                .map(o -> (String) o)
                .map(String::toUpperCase)
                .filter(isOfflineHandlingInputValid())
                .map(ApplicationProcessConfigurations.OfflineHandling::valueOf);
    }

    private static Predicate<String> isOfflineHandlingInputValid() {
        // Compares against name(), so the input must already be upper-cased, which both readers do
        // before filtering. A null input never matches, because equals(null) is false.
        return o -> {
            for (ApplicationProcessConfigurations.OfflineHandling handling :
                    ApplicationProcessConfigurations.OfflineHandling.values()) {
                if (handling.name().equals(o)) {
                    return true;
                }
            }
            return false;
        };
    }

    private static Predicate<String> isInventoryManagementInputValid() {
        return o -> {
            for (ApplicationProcessConfigurations.InventoryManagement inventoryManagement :
                    ApplicationProcessConfigurations.InventoryManagement.values()) {
                if (inventoryManagement.name().equals(o)) {
                    return true;
                }
            }
            return false;
        };
    }

    Optional<JSONArray> getRequiredRoleNameFromJson() {
        // The value must already be a JSONArray; a List or a string here fails the cast with
        // ClassCastException.
        return JsonDataFinder.findDataInJson(this.json, "$.requiredRoleNames").map(o -> (JSONArray) o);
    }

    Optional<Boolean> getDisableSnapshotFromJson() {
        // Only a JSON boolean passes the cast; the text "true" throws ClassCastException.
        return JsonDataFinder.findDataInJson(this.json, "$.disableSnapshots").map(o -> (Boolean) o);
    }

    /**
     * Accepts versionPresets as a List, a JSONArray, or a string holding JSON array text; an empty
     * array gives an empty Optional. A JSONException from any branch exits through ErrorHandler
     * with the raw value in the message.
     */
    Optional<VersionPresets> getVersionPresetsFromJson() {
        Optional<Object> data = JsonDataFinder.findDataInJson(this.json, "$.versionPresets");
        if (data.isPresent()) {
            try {
                if (data.get() instanceof List) {
                    JSONArray array = new JSONArray((List) data.get());
                    return array.length() > 0 ? Optional.of(this.getVersionPresetForProcess(array)) : Optional.empty();
                } else if (data.get() instanceof JSONArray) {
                    JSONArray array = (JSONArray) data.get();
                    if (array.length() > 0) {
                        return Optional.of(this.getVersionPresetForProcess(array));
                    } else {
                        return Optional.empty();
                    }
                } else {
                    // Anything that is neither a List nor a JSONArray is cast to String. A
                    // non-string value throws ClassCastException, which the JSONException handler
                    // below does not catch.
                    String stringData = (String) data.get();
                    JSONArray array = new JSONArray(stringData);
                    return array.length() > 0 ? Optional.of(this.getVersionPresetForProcess(array)) : Optional.empty();
                }
            } catch (JSONException e) {
                ErrorHandler.printErrorAndExit("Versions preset in Application Process should be a LIST, exiting with error, but is "+data);
            }
        }
        return Optional.empty();
    }

    public VersionPresets getVersionPresetForProcess(JSONArray input) throws JSONException {
        // Callers must pass a non-empty array. getVersionPresetsFromJson checks the length before
        // calling, and this line rejects more than one entry.
        if (input.length() > 1) {
            ErrorHandler.printErrorAndExit("There cannot be more than 1 version Preset configuration for a application process");
        }
        Object versionPresetObj = input.get(0);
        // The entry may be a JSONObject, or anything whose string form is JSON object text, which
        // is then parsed.
        JSONObject versionPresetJson =
                versionPresetObj instanceof JSONObject?
                        (JSONObject) versionPresetObj :
                        new JSONObject(String.valueOf(versionPresetObj));
        Object compObj = versionPresetJson.get("component");
        // component may be a plain name or an object with a name field. Example:
        // [{"component":{"name":"web"},"selector":"latest"}] and
        // [{"component":"web","selector":"latest"}] both give VersionPresets("web", "latest").
        String componentName = compObj instanceof String ? (String) compObj : ((JSONObject) compObj).getString("name");
        return new VersionPresets(componentName, (String) versionPresetJson.get("selector"));
    }
}
