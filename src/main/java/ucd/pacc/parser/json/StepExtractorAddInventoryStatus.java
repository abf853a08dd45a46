/*
 * Builds an add-inventory-status step from the step name and an InventoryStatusName parsed from
 * the non-blank "status" string, found anywhere in the object.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.AddInventoryStatusStep;
import ucd.pacc.model.InventoryStatusName;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.util.JsonUtil;

class StepExtractorAddInventoryStatus extends StepExtractor<AddInventoryStatusStep> {

    StepExtractorAddInventoryStatus(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "add inventory status step", jsonUtil);
    }

    @Override
    public AddInventoryStatusStep extract() {
        return new AddInventoryStatusStep(this.position, this.getStepName(), this.getStatusName());
    }

    private InventoryStatusName getStatusName() {
        // A missing or empty status aborts extraction with a syntax error carrier.
        return this.parse(InventoryStatusName::new, this.mustGetString("status"));
    }
}
