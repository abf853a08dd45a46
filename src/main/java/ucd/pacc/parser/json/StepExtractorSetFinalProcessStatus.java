/*
 * Extracts a set final process status step from the base's step name and the required "status".
 * The status is looked up as a FinalStatus keyword rather than wrapped as a name, and the step is
 * built in one call.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.FinalStatus;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.SetFinalProcessStatusStep;
import ucd.pacc.util.JsonUtil;

/**
 * Builds a set final process status step from a required "name" and a required "status" that
 * must be one of FinalStatus's JSON keywords.
 */
class StepExtractorSetFinalProcessStatus extends StepExtractor<SetFinalProcessStatusStep> {

    StepExtractorSetFinalProcessStatus(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "set final process status step", jsonUtil);
    }

    @Override
    public SetFinalProcessStatusStep extract() {
        return new SetFinalProcessStatusStep(this.position, this.getStepName(), this.getStatus());
    }

    private FinalStatus getStatus() {
        // The status text must match one of the keywords that getForJsonKeyword recognises, and
        // parse handles the lookup.
        return this.parse(FinalStatus::getForJsonKeyword, this.mustGetString("status"));
    }
}
