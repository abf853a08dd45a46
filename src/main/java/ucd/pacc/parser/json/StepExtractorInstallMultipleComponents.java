/*
 * Extracts an install multiple components step. The iterator type "inventoryVersionDiff" is passed
 * to the multi-component base, and the step is built from the name, process and target inventory
 * status, with no single component name.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.InstallMultipleComponentsStep;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.util.JsonUtil;

/**
 * Builds an install multiple components step. Its version iterator is an inventoryVersionDiff,
 * which carries the inventory status.
 */
class StepExtractorInstallMultipleComponents extends StepExtractorAppMultiComponent<InstallMultipleComponentsStep> {

    StepExtractorInstallMultipleComponents(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "install multiple components step", jsonUtil, "inventoryVersionDiff");
    }

    @Override
    public InstallMultipleComponentsStep extract() {
        var step = new InstallMultipleComponentsStep(this.position, this.getStepName(), this.getProcessName(),
                this.getTargetInventoryStatus());
        // Settings the constructor does not take are applied by configureStep once the step
        // exists.
        this.configureStep(step);
        return step;
    }
}
