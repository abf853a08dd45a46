/*
 * Extracts a run process for each version step. The iterator type "allVersionsIterator" is passed
 * to the app-component base, and the step is built from the name, component and process, with no
 * removal type or inventory status.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.RunProcessForEachVersionStep;
import ucd.pacc.util.JsonUtil;

/**
 * Builds a run process for each version step. Its version iterator is an allVersionsIterator.
 */
class StepExtractorRunProcessForEachVersion extends StepExtractorAppComponent<RunProcessForEachVersionStep> {

    StepExtractorRunProcessForEachVersion(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "run process for each version step", jsonUtil, "allVersionsIterator");
    }

    @Override
    public RunProcessForEachVersionStep extract() {
        var step = new RunProcessForEachVersionStep(this.position, this.getStepName(), this.getComponentName(),
                this.getProcessName());
        // Settings the constructor does not take are applied by configureStep once the step
        // exists.
        this.configureStep(step);
        return step;
    }
}
