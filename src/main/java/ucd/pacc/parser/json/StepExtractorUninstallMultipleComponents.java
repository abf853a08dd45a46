/*
 * Extracts an uninstall multiple components step. The iterator type "uninstallAllVersionsIterator"
 * is passed to the multi-component base, and the step is built from the name, process, removal
 * type and getWithStatus, then configured.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.UninstallMultipleComponentsStep;
import ucd.pacc.model.UninstallRemovalType;
import ucd.pacc.util.JsonUtil;

/**
 * Builds an uninstall multiple components step. Its version iterator is an
 * uninstallAllVersionsIterator, which carries the removal type and the inventory status.
 */
class StepExtractorUninstallMultipleComponents extends StepExtractorAppMultiComponent<UninstallMultipleComponentsStep> {

    StepExtractorUninstallMultipleComponents(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "uninstall multiple components step", jsonUtil, "uninstallAllVersionsIterator");
    }

    @Override
    public UninstallMultipleComponentsStep extract() {
        // The multi-component steps take getWithStatus where the single-component uninstall takes
        // the target inventory status, and the removal keyword is read as an UninstallRemovalType.
        var step = new UninstallMultipleComponentsStep(this.position, this.getStepName(), this.getProcessName(),
                this.getRemovalType(UninstallRemovalType::getForJsonKeyword), this.getWithStatus());
        this.configureStep(step);
        return step;
    }
}
