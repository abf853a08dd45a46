/*
 * Rejects a manual-task step whose property definitions repeat a name. The step walk calls
 * processStep once per step. It collects that step's definition names into a new set and throws at
 * the first repeat.
 */
package ucd.pacc.parser.analysis;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import ucd.pacc.model.AbstractManualTaskStep;
import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.model.PropertyName;
import ucd.pacc.model.Step;
import ucd.pacc.parser.ParseException;
import ucd.pacc.parser.SyntaxException;
import ucd.pacc.util.StepGraphProcessor;

/**
 * Processes the step graph to detect whether a manual-task step defines two properties with the
 * same name. Names need only be unique within one step.
 */
public class CheckPropertyDefinitionNameUniquenessProcessor
        extends StepGraphProcessor<CheckPropertyDefinitionNameUniquenessProcessor> {

    @Override
    protected CheckPropertyDefinitionNameUniquenessProcessor createNestedInstance() {
        // No state is kept across steps, so a nested instance only follows the walk's contract.
        return new CheckPropertyDefinitionNameUniquenessProcessor();
    }

    @Override
    protected void processStep(Step step) throws ParseException {
        // Manual tasks are the only steps with property definitions.
        if (step instanceof AbstractManualTaskStep) {
            // A new set per step lets two different steps each define a property called, say,
            // region.
            Set<PropertyName> names = new HashSet<PropertyName>();
            for (PropertyDefinition definition : ((AbstractManualTaskStep) step).getPropertyDefinitions()) {
                // With definitions a, b, a, the second a fails to join the set and is the one
                // reported. Names are compared by PropertyName equality.
                if (!names.add(definition.getName())) {
                    throw new SyntaxException(
                            Optional.of(step.getPosition()),
                            "duplicate property definition name: step=" + step.getName().quote()
                                    + ", property=" + definition.getName().quote());
                }
            }
        }
    }
}
