/*
 * Builds an acquire-lock step from the step name and a LockExpression parsed from the non-blank
 * "lockName" string.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.AcquireLockStep;
import ucd.pacc.model.LockExpression;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.util.JsonUtil;

class StepExtractorAcquireLock extends StepExtractor<AcquireLockStep> {

    StepExtractorAcquireLock(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "acquire lock step", jsonUtil);
    }

    @Override
    public AcquireLockStep extract() {
        return new AcquireLockStep(this.position, this.getStepName(), this.getLockExpression());
    }

    /**
     * lockName may sit anywhere in the object, since mustGetString searches nested values too.
     */
    private LockExpression getLockExpression() {
        return this.parse(LockExpression::new, this.mustGetString("lockName"));
    }
}
