/*
 * Extracts a run generic process step. The name and the required process build the step, and then
 * the resource path, the ignore-child-warnings flag and the properties are applied. The flag is
 * read by the inherited getIgnoreChildWarnings.
 */
package ucd.pacc.parser.json;

import java.util.Optional;

import javax.json.JsonObject;

import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.ProcessName;
import ucd.pacc.model.ResourcePath;
import ucd.pacc.model.RunGenericProcessStep;
import ucd.pacc.util.JsonUtil;
import ucd.pacc.util.Util;

/**
 * Builds a run generic process step from a required "name" and "processName", an optional
 * "resourcePath", the ignore-child-warnings flag and the "properties".
 */
class StepExtractorRunGenericProcess extends StepExtractor<RunGenericProcessStep> {

    StepExtractorRunGenericProcess(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "run generic process step", jsonUtil);
    }

    @Override
    public RunGenericProcessStep extract() {
        var step = new RunGenericProcessStep(this.position, this.getStepName(), this.getProcessName());
        // The resource path is always set, so an absent or empty path is stored as an empty
        // Optional.
        step.setResourcePath(this.getResourcePath());
        // Left out, the flag keeps the step's default.
        this.getIgnoreChildWarnings().ifPresent(step::setIgnoreChildWarnings);
        this.findProperties().forEach(step::addProperty);
        return step;
    }

    private ProcessName getProcessName() {
        // "processName" is required, and mustGetString reports its absence before parse runs.
        return this.parse(ProcessName::new, this.mustGetString("processName"));
    }

    private Optional<ResourcePath> getResourcePath() {
        // The empty string is how no resource path is written.
        return this.findString(new JsonKey("resourcePath"), BASE).filter(Util::isNotEmpty)
                .map(this.createParser(ResourcePath::new));
    }
}
