/*
 * Extracts an uninstall component step. The iterator type "uninstallAllVersionsIterator" is passed
 * to the app-component base, and the step is built from the name, component, process, removal type
 * and target inventory status.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.UninstallComponentStep;
import ucd.pacc.model.UninstallRemovalType;
import ucd.pacc.util.JsonUtil;

/**
 * Builds an uninstall component step. Its version iterator is an uninstallAllVersionsIterator,
 * which carries the removal type and the inventory status.
 */
class StepExtractorUninstallComponent extends StepExtractorAppComponent<UninstallComponentStep> {

    StepExtractorUninstallComponent(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "uninstall component step", jsonUtil, "uninstallAllVersionsIterator");
    }

    @Override
    public UninstallComponentStep extract() {
        // The removal keyword is matched by UninstallRemovalType.getForJsonKeyword, so only
        // uninstall keywords are accepted here, not rollback ones.
        var step = new UninstallComponentStep(this.position, this.getStepName(), this.getComponentName(),
                this.getProcessName(), this.getRemovalType(UninstallRemovalType::getForJsonKeyword),
                this.getTargetInventoryStatus());
        this.configureStep(step);
        return step;
    }
}
