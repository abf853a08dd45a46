/*
 * Extracts a remove inventory status step from the base's step name and the "status" string,
 * wrapped as an InventoryStatusName. Everything goes into one constructor call, so the step has no
 * settings added afterwards.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.InventoryStatusName;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.RemoveInventoryStatusStep;
import ucd.pacc.util.JsonUtil;

/**
 * Builds a remove inventory status step from a required "name" and a required non-empty
 * "status".
 */
class StepExtractorRemoveInventoryStatus extends StepExtractor<RemoveInventoryStatusStep> {

    StepExtractorRemoveInventoryStatus(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "remove inventory status step", jsonUtil);
    }

    @Override
    public RemoveInventoryStatusStep extract() {
        return new RemoveInventoryStatusStep(this.position, this.getStepName(), this.getStatusName());
    }

    private InventoryStatusName getStatusName() {
        // mustGetString enforces that the key is present before parse runs, so parse only ever
        // receives a string.
        return this.parse(InventoryStatusName::new, this.mustGetString("status"));
    }
}
