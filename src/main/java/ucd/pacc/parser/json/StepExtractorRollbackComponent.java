/*
 * Extracts a rollback component step. The iterator type "uninstallVersionDiff" is passed to the
 * app-component base, and the step is built from the name, component, process, removal type and
 * target inventory status.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.RollbackComponentStep;
import ucd.pacc.model.RollbackRemovalType;
import ucd.pacc.util.JsonUtil;

/**
 * Builds a rollback component step. Its version iterator is an uninstallVersionDiff, which
 * carries the removal type and the inventory status.
 */
class StepExtractorRollbackComponent extends StepExtractorAppComponent<RollbackComponentStep> {

    StepExtractorRollbackComponent(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "rollback component step", jsonUtil, "uninstallVersionDiff");
    }

    @Override
    public RollbackComponentStep extract() {
        // The removal keyword is matched by RollbackRemovalType.getForJsonKeyword, so only
        // rollback keywords are accepted here, not uninstall ones.
        var step = new RollbackComponentStep(this.position, this.getStepName(), this.getComponentName(),
                this.getProcessName(), this.getRemovalType(RollbackRemovalType::getForJsonKeyword),
                this.getTargetInventoryStatus());
        this.configureStep(step);
        return step;
    }
}
