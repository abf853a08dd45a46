/*
 * Builds an application manual task step. The step is created from the position and name, then
 * completed by the manual-task configureStep.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.ApplicationManualTaskStep;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.util.JsonUtil;

/**
 * Builds an application manual task step from a required "name" and the settings shared by the
 * manual tasks.
 */
class StepExtractorApplicationManualTask extends StepExtractorManualTask<ApplicationManualTaskStep> {

    StepExtractorApplicationManualTask(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        // The context string is handed to the base extractor along with the source object.
        super(position, object, "application manual task step", jsonUtil);
    }

    @Override
    public ApplicationManualTaskStep extract() {
        // The step exists with its name before configureStep fills in the remaining settings.
        var step = new ApplicationManualTaskStep(this.position, this.getStepName());
        this.configureStep(step);
        return step;
    }
}
