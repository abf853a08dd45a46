/*
 * Turns one JSON step object into a component-run-component-process step: the step name comes from
 * the base extractor, the process name from "componentProcessName", and then every property the
 * base class finds is attached.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.ComponentRunComponentProcessStep;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.ProcessName;
import ucd.pacc.util.JsonUtil;

/**
 * Builds a component run component process step (a componentProcess at the top level of the
 * graph) from a required "name" and "componentProcessName" and the "properties".
 */
class StepExtractorComponentRunComponentProcess extends StepExtractor<ComponentRunComponentProcessStep> {

    StepExtractorComponentRunComponentProcess(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "component run component process step", jsonUtil);
    }

    @Override
    public ComponentRunComponentProcessStep extract() {
        var step = new ComponentRunComponentProcessStep(this.position, this.getStepName(), this.getProcessName());
        // Properties are added only after construction, because the constructor takes just the
        // position, name and process.
        this.findProperties().forEach(step::addProperty);
        return step;
    }

    private ProcessName getProcessName() {
        // mustGetString requires the key, and parse turns that string into a ProcessName.
        return this.parse(ProcessName::new, this.mustGetString("componentProcessName"));
    }
}
