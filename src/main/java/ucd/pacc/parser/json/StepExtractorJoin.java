/*
 * Extracts a join step, which needs only the step name from the base extractor. No other key of
 * the step object is read, so extra keys have no effect on the result.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.JoinStep;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.util.JsonUtil;

/**
 * Builds a join step from a required "name". Its actions come from the edges.
 */
class StepExtractorJoin extends StepExtractor<JoinStep> {

    StepExtractorJoin(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "join step", jsonUtil);
    }

    @Override
    public JoinStep extract() {
        return new JoinStep(this.position, this.getStepName());
    }
}
