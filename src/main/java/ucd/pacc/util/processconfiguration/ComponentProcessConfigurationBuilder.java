/*
 * Turns the JSON text of a component process into a ComponentProcessConfigurations. build() copies
 * each present key into the model through the Optional-returning readers, which work on the
 * inherited json text. One rule links two fields. An inventory action type of ADD forces the
 * config action to ADD. REMOVE leaves the config action unset. Only for other values is
 * configActionType read from the JSON. Because of this, the inventory action type has to be stored
 * before that rule runs.
 */
package ucd.pacc.util.processconfiguration;

import java.util.Optional;
import java.util.function.Predicate;

import org.codehaus.jettison.json.JSONArray;

import ucd.pacc.model.ComponentProcessConfigurations;
import ucd.pacc.util.JsonDataFinder;

public class ComponentProcessConfigurationBuilder extends ProcessConfigurationBuilder<ComponentProcessConfigurations> {

    @Override
    ComponentProcessConfigurations build() {
        ComponentProcessConfigurations processConfigurations =
                new ComponentProcessConfigurations();
        this.getDefaultWorkingDirFromJson()
                .ifPresent(processConfigurations::setDefaultWorkingDir);

        this.getTakesVersionFromJson().ifPresent(processConfigurations::setTakesVersion);

        this.getStatusFromJson().ifPresent(processConfigurations::setStatus);

        // Must run before the branch below, which reads this value back from the model.
        this.getInventoryActionTypeFromJson().ifPresent(processConfigurations::setInventoryActionType);

        // if inventory action type is ADD then config action should be ADD; for REMOVE no config action is set
        if (processConfigurations.getInventoryActionType() ==
                ComponentProcessConfigurations.InventoryActionType.ADD) {
            processConfigurations.setConfigActionType(
                    ComponentProcessConfigurations.ConfigActionType.ADD
            );
        } else if (processConfigurations.getInventoryActionType() !=
                ComponentProcessConfigurations.InventoryActionType.REMOVE) {
            // Reached for any inventory action type other than ADD or REMOVE, including whatever
            // the model holds when the key was missing.
            this.getConfigActionTypeFromJson().ifPresent(
                    processConfigurations::setConfigActionType
            );
        }

        this.getActiveFromJson().ifPresent(processConfigurations::setActive);

        this.getPathFromJson().ifPresent(processConfigurations::setPath);

        this.getRequiredRoles().ifPresent(processConfigurations::setRequiredRoles);

        return processConfigurations;
    }

    Optional<String> getDefaultWorkingDirFromJson() {
        // An empty string is treated like a missing key, so the model's default stays.
        return JsonDataFinder.findDataInJson(super.json, "$.defaultWorkingDir")
                .map(o -> (String) o)
                .filter(o -> !o.isEmpty());
    }

    Optional<Boolean> getTakesVersionFromJson() {
        return JsonDataFinder.findDataInJson(super.json, "$.takesVersion").map( o -> (Boolean) o);
    }

    Optional<String> getStatusFromJson() {
        return JsonDataFinder.findDataInJson(super.json, "$.status").map(o -> (String) o);
    }

    Optional<ComponentProcessConfigurations.InventoryActionType> getInventoryActionTypeFromJson() {
        // Example: "add" is upper-cased to "ADD", passes the check and maps to
        // InventoryActionType.ADD. Text matching no constant gives an empty Optional instead of an
        // exception.
        return JsonDataFinder.findDataInJson(super.json, "$.inventoryActionType")
                .map(o -> (String) o)
                .map(String::toUpperCase)
                .filter(isInventoryActionTypeInputValid())
                .map(o -> ComponentProcessConfigurations.InventoryActionType.valueOf(o));
    }

    private static Predicate<String> isInventoryActionTypeInputValid() {
        return o -> {
            for (ComponentProcessConfigurations.InventoryActionType type :
                    ComponentProcessConfigurations.InventoryActionType.values()) {
                if (type.name().equals(o)) {
                    return true;
                }
            }
            return false;
        };
    }

    Optional<ComponentProcessConfigurations.ConfigActionType> getConfigActionTypeFromJson() {
        Optional<Object> data = JsonDataFinder.findDataInJson(super.json, "$.configActionType");
        // Here the text is neither upper-cased nor checked first. It must equal a constant name
        // exactly, or Enum.valueOf throws IllegalArgumentException.
        return data.map(o -> ComponentProcessConfigurations.ConfigActionType.valueOf((String) o));
    }

    Optional<Boolean> getActiveFromJson() {
        return JsonDataFinder.findDataInJson(super.json, "$.active").map(o -> (Boolean) o);
    }

    Optional<String> getPathFromJson() {
        return JsonDataFinder.findDataInJson(super.json, "$.path").map(o -> (String) o);
    }

    Optional<JSONArray> getRequiredRoles() {
        // Uses the same requiredRoleNames key as the application builder, and the value must
        // already be a JSONArray.
        return JsonDataFinder.findDataInJson(super.json, "$.requiredRoleNames").map(o -> (JSONArray) o);
    }
}
