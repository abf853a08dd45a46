/*
 * Builds an apply configuration step from the component name and process name found under the
 * configurationDiff iterator. The shared application-process settings are then applied through
 * configureStep.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.ApplyConfigurationStep;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.util.JsonUtil;

/**
 * Builds an apply configuration step. Its version iterator is a configurationDiff.
 */
class StepExtractorApplyConfiguration extends StepExtractorAppComponent<ApplyConfigurationStep> {

    StepExtractorApplyConfiguration(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        // Passes configurationDiff as the type the version-iterator filter path matches.
        super(position, object, "apply configuration step", jsonUtil, "configurationDiff");
    }

    @Override
    public ApplyConfigurationStep extract() {
        // Name, component name and process name must all be present, since the step is built from
        // them before any optional setting.
        var step = new ApplyConfigurationStep(this.position, this.getStepName(), this.getComponentName(),
                this.getProcessName());
        this.configureStep(step);
        return step;
    }
}
