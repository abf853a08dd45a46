/*
 * Builds a component manual task step. The step is created from the position and name, then
 * completed by the manual-task configureStep.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.ComponentManualTaskStep;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.util.JsonUtil;

/**
 * Builds a component manual task step from a required "name" and the settings shared by the
 * manual tasks.
 */
class StepExtractorComponentManualTask extends StepExtractorManualTask<ComponentManualTaskStep> {

    StepExtractorComponentManualTask(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        // The context string is handed to the base extractor along with the source object.
        super(position, object, "component manual task step", jsonUtil);
    }

    @Override
    public ComponentManualTaskStep extract() {
        // Creation needs only the name; configureStep supplies every other setting.
        var step = new ComponentManualTaskStep(this.position, this.getStepName());
        this.configureStep(step);
        return step;
    }
}
