/*
 * Rejects a step that holds two properties of the same name. Any step that is a PropertyContainer
 * is checked. Its property names go into a set built for that step, and the walk stops at the
 * first repeat.
 */
package ucd.pacc.parser.analysis;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import ucd.pacc.model.Property;
import ucd.pacc.model.PropertyContainer;
import ucd.pacc.model.PropertyName;
import ucd.pacc.model.Step;
import ucd.pacc.parser.ParseException;
import ucd.pacc.parser.SyntaxException;
import ucd.pacc.util.StepGraphProcessor;

/**
 * Processes the step graph to detect whether a step that holds properties holds two with the same
 * name. Names need only be unique within one step.
 */
public class CheckPropertyNameUniquenessProcessor extends StepGraphProcessor<CheckPropertyNameUniquenessProcessor> {

    @Override
    protected CheckPropertyNameUniquenessProcessor createNestedInstance() {
        // No state survives between steps, so the nested instance needs no setup.
        return new CheckPropertyNameUniquenessProcessor();
    }

    @Override
    protected void processStep(Step step) throws ParseException {
        // Steps that are not property containers hold no properties and are skipped.
        if (step instanceof PropertyContainer) {
            Set<PropertyName> names = new HashSet<PropertyName>();
            for (Property property : ((PropertyContainer) step).getProperties()) {
                // With properties x, y, x, the second x is reported. Repeats are found by
                // PropertyName equality, so same-named properties in different steps pass.
                if (!names.add(property.getName())) {
                    throw new SyntaxException(
                            Optional.of(step.getPosition()),
                            "duplicate property name: step=" + step.getName().quote()
                                    + ", property=" + property.getName().quote());
                }
            }
        }
    }
}
