/*
 * Extracts a run generic process for each affected resource step. The step object is the iterator
 * itself, but its name and process are read from its "runProcess" child. Both getters are
 * overridden here so the base class's construction and configureStep pick up those values.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.ProcessName;
import ucd.pacc.model.RunGenericProcessForEachAffectedResourceStep;
import ucd.pacc.model.StepName;
import ucd.pacc.util.JsonUtil;

/**
 * Builds a run generic process for each affected resource step. The step object is a
 * touchedResourceIterator that carries the settings and properties; its runProcess child names the
 * step and the process.
 */
class StepExtractorRunGenericProcessForEachAffectedResource
        extends StepExtractorAppProcess<RunGenericProcessForEachAffectedResourceStep> {

    /**
     * The path selects the child whose type is "runProcess". Both overridden getters share it, so
     * they always read the same child.
     */
    private static final JsonPath RUN_PROCESS = new JsonPath("$.children[?(@.type == 'runProcess')]");

    StepExtractorRunGenericProcessForEachAffectedResource(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "run generic process for each affected resource step", jsonUtil);
    }

    @Override
    public RunGenericProcessForEachAffectedResourceStep extract() {
        var step = new RunGenericProcessForEachAffectedResourceStep(this.position, this.getStepName(),
                this.getProcessName());
        this.configureStep(step);
        return step;
    }

    @Override
    protected StepName getStepName() {
        // Replaces the base lookup, so the step is named from the runProcess child's "name" rather
        // than the outer object's.
        return this.parse(StepName::new, this.mustFindString(new JsonKey("name"), RUN_PROCESS));
    }

    @Override
    protected ProcessName getProcessName() {
        // "processName" is required on the runProcess child, just as "name" is.
        return this.parse(ProcessName::new, this.mustFindString(new JsonKey("processName"), RUN_PROCESS));
    }
}
