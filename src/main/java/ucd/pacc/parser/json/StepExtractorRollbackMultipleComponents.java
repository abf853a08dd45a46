/*
 * Extracts a rollback multiple components step. The iterator type "uninstallVersionDiff" is passed
 * to the multi-component base, and the step is built from the name, process, removal type and
 * getWithStatus, then configured.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.RollbackMultipleComponentsStep;
import ucd.pacc.model.RollbackRemovalType;
import ucd.pacc.util.JsonUtil;

/**
 * Builds a rollback multiple components step. Its version iterator is an uninstallVersionDiff,
 * which carries the removal type and the inventory status.
 */
class StepExtractorRollbackMultipleComponents extends StepExtractorAppMultiComponent<RollbackMultipleComponentsStep> {

    StepExtractorRollbackMultipleComponents(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "rollback multiple components step", jsonUtil, "uninstallVersionDiff");
    }

    @Override
    public RollbackMultipleComponentsStep extract() {
        // The multi-component steps take getWithStatus where the single-component rollback takes
        // the target inventory status, and the removal keyword is read as a RollbackRemovalType.
        var step = new RollbackMultipleComponentsStep(this.position, this.getStepName(), this.getProcessName(),
                this.getRemovalType(RollbackRemovalType::getForJsonKeyword), this.getWithStatus());
        this.configureStep(step);
        return step;
    }
}
