/*
 * Extracts an install component step. The iterator type "inventoryVersionDiff" is passed to the
 * app-component base, and the step is built from the name, component, process and target inventory
 * status that the base reads.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.InstallComponentStep;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.util.JsonUtil;

/**
 * Builds an install component step. Its version iterator is an inventoryVersionDiff, which carries
 * the inventory status.
 */
class StepExtractorInstallComponent extends StepExtractorAppComponent<InstallComponentStep> {

    StepExtractorInstallComponent(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "install component step", jsonUtil, "inventoryVersionDiff");
    }

    @Override
    public InstallComponentStep extract() {
        var step = new InstallComponentStep(this.position, this.getStepName(), this.getComponentName(),
                this.getProcessName(), this.getTargetInventoryStatus());
        // Settings the constructor does not take are applied by configureStep once the step
        // exists.
        this.configureStep(step);
        return step;
    }
}
