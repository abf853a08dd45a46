/*
 * Extracts a release lock step from the base's step name and the "lockName" string, which parse
 * turns into a LockExpression. The step is built in a single constructor call, and no other key is
 * read.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.LockExpression;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.ReleaseLockStep;
import ucd.pacc.util.JsonUtil;

/**
 * Builds a release lock step from a required "name" and a required non-empty "lockName".
 */
class StepExtractorReleaseLock extends StepExtractor<ReleaseLockStep> {

    StepExtractorReleaseLock(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "release lock step", jsonUtil);
    }

    @Override
    public ReleaseLockStep extract() {
        return new ReleaseLockStep(this.position, this.getStepName(), this.getLockExpression());
    }

    private LockExpression getLockExpression() {
        return this.parse(LockExpression::new, this.mustGetString("lockName"));
    }
}
