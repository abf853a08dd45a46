/*
 * Extracts a switch step from the base's step name and the required "propertyName". That text is
 * handed to PropertyNameOrExpression.create, which decides between a plain name and an expression.
 */
package ucd.pacc.parser.json;

import javax.json.JsonObject;

import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.PropertyNameOrExpression;
import ucd.pacc.model.SwitchStep;
import ucd.pacc.util.JsonUtil;

/**
 * Builds a switch step from a required "name" and a required non-empty "propertyName", which is
 * a property name or, when it holds a '$', an expression. Its cases come from the VALUE edges.
 */
class StepExtractorSwitch extends StepExtractor<SwitchStep> {

    StepExtractorSwitch(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "switch step", jsonUtil);
    }

    @Override
    public SwitchStep extract() {
        return new SwitchStep(this.position, this.getStepName(), this.getExpression());
    }

    private PropertyNameOrExpression getExpression() {
        // A factory method is used instead of a constructor, so the type of the result can depend
        // on the text.
        return this.parse(PropertyNameOrExpression::create, this.mustGetString("propertyName"));
    }
}
