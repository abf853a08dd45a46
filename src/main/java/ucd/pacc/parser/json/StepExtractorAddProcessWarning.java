/*
 * Builds an add-process-warning step whose Warning is parsed, at this step's position, from the
 * non-blank "warningMessage" string found anywhere in the object.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.AddProcessWarningStep;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.Warning;
import ucd.pacc.util.JsonUtil;

class StepExtractorAddProcessWarning extends StepExtractor<AddProcessWarningStep> {

    StepExtractorAddProcessWarning(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "add process warning step", jsonUtil);
    }
    
    @Override
    public AddProcessWarningStep extract() {
        return new AddProcessWarningStep(this.position, this.getStepName(), this.getWarning());
    }
    
    private Warning getWarning()
    {
        // Missing or empty text fails with the 'missing field' or 'blank field' error from
        // mustGetString.
        return this.parse(Warning::new, this.mustGetString("warningMessage"));
    }
}
