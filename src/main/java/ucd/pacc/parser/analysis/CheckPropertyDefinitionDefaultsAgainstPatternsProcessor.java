/*
 * Checks that each manual-task property definition whose options carry both a text default and a
 * pattern has a default the pattern accepts. The step walk calls processStep for every step, and
 * the check throws at the first default that fails.
 */
package ucd.pacc.parser.analysis;

import java.util.Optional;
import java.util.regex.Pattern;

import ucd.pacc.model.AbstractManualTaskStep;
import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.model.PropertyDefinitionOptions;
import ucd.pacc.model.PropertyExpression;
import ucd.pacc.model.PropertyExpressionPropertyDefinitionOptions;
import ucd.pacc.model.PropertyPattern;
import ucd.pacc.model.Step;
import ucd.pacc.parser.ParseException;
import ucd.pacc.parser.SyntaxException;
import ucd.pacc.util.StepGraphProcessor;

/**
 * Processes the step graph to detect whether a manual-task step defines a property whose default
 * value does not match the property's pattern.
 */
public class CheckPropertyDefinitionDefaultsAgainstPatternsProcessor
        extends StepGraphProcessor<CheckPropertyDefinitionDefaultsAgainstPatternsProcessor> {

    @Override
    protected CheckPropertyDefinitionDefaultsAgainstPatternsProcessor createNestedInstance() {
        return new CheckPropertyDefinitionDefaultsAgainstPatternsProcessor();
    }

    @Override
    protected void processStep(Step step) throws ParseException {
        // Other step types have no property definitions, so they pass without a check.
        if (step instanceof AbstractManualTaskStep) {
            for (PropertyDefinition definition : ((AbstractManualTaskStep) step).getPropertyDefinitions()) {
                checkDefault(step, definition);
            }
        }
    }

    /**
     * Only text, text-area and secure definitions have a default that is a text, so only they are
     * checked. The whole default must match the pattern, as a Java regular expression.
     */
    private void checkDefault(Step step, PropertyDefinition definition) throws ParseException {
        // A definition without options, or with options of another kind, is skipped.
        Optional<PropertyDefinitionOptions> options = definition.getOptions();
        if (options.isPresent() && options.get() instanceof PropertyExpressionPropertyDefinitionOptions) {
            Optional<PropertyPattern> pattern = options.get().getPattern();
            Optional<PropertyExpression> defaultValue =
                    ((PropertyExpressionPropertyDefinitionOptions) options.get()).getDefaultValue();
            // Pattern.matches needs the whole text to match. With the pattern [0-9]+, the default
            // 12 passes, but 12a fails, even though its prefix matches. A pattern that is not a
            // valid regular expression makes Pattern.matches throw an unchecked
            // PatternSyntaxException, not a ParseException. A definition that lacks either the
            // pattern or the default is skipped.
            if (pattern.isPresent() && defaultValue.isPresent()
                    && !Pattern.matches(pattern.get().getValue(), defaultValue.get().getValue())) {
                // The message quotes step, property, default and pattern, so the author can find
                // the definition without the source position alone.
                throw new SyntaxException(
                        Optional.of(step.getPosition()),
                        "property default does not match its pattern: step=" + step.getName().quote()
                                + ", property=" + definition.getName().quote()
                                + ", default=" + defaultValue.get().quote()
                                + ", pattern=" + pattern.get().quote());
            }
        }
    }
}
