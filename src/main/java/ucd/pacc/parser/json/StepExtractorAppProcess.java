/*
 * Collects the settings shared by all application-process steps. Subclasses build the step from
 * its required values, then call configureStep to apply the anchor, the resource tag, the
 * concurrency and failure flags, the precondition script and the properties.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.AppProcessResourceStep;
import ucd.pacc.model.AppProcessStep;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.ProcessName;
import ucd.pacc.model.RunOnFirstOnlineResourceOnlyStep;
import ucd.pacc.util.JsonUtil;

/**
 * Base extractor for the application-process steps, whose step object wraps the component or
 * generic process in one or more iterator nodes. Reads the settings they share.
 *
 * @param <T> the type of step extracted
 */
abstract class StepExtractorAppProcess<T extends AppProcessStep> extends StepExtractor<T> {

    StepExtractorAppProcess(
        ParseSourcePosition position,
        JsonObject object,
        String context,
        JsonUtil jsonUtil) {
        super(position, object, context, jsonUtil);
    }

    /**
     * Sets the anchor to the step object's own "name", which the edges use, then every shared
     * setting the step's type has. Optional settings left out keep the step's defaults.
     */
    protected void configureStep(T step) {
        // The anchor differs from the step name for component steps, whose name comes from the
        // nested componentProcess.
        step.setAnchor(this.getAnchor());
        // The resource tag and the first-online-resource flag apply only to step types that
        // declare them, so other steps skip those settings.
        if (step instanceof AppProcessResourceStep) {
            ((AppProcessResourceStep) step).setByResourceTag(this.getByResourceTag());
        }
        this.getMaxConcurrentProcesses().ifPresent(step::setMaxConcurrentProcesses);
        this.getFailFast().ifPresent(step::setFailFast);
        this.getIgnoreChildWarnings().ifPresent(step::setIgnoreChildWarnings);
        if (step instanceof RunOnFirstOnlineResourceOnlyStep) {
            this.getRunOnFirstOnlineResourceOnly()
                    .ifPresent(((RunOnFirstOnlineResourceOnlyStep) step)::setRunOnFirstOnlineResourceOnly);
        }
        // Unlike the optional flags, the precondition script is always set, from whatever
        // getPreconditionScript returns.
        step.setPreconditionScript(this.getPreconditionScript());
        // Properties are added after every other setting, in the order findProperties yields them.
        this.findProperties().forEach(step::addProperty);
    }

    protected ProcessName getProcessName() {
        // The lookup is recursive, so it finds "componentProcessName" on the outer node or, failing
        // that, on the nested componentProcess.
        return this.parse(ProcessName::new, this.mustGetString("componentProcessName"));
    }
}
