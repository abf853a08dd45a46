/*
 * Turns PropertyDefinition models into the JSON objects sent to the server for property
 * definitions. createPropertyDefinition switches on the definition's type, casts its options to
 * the matching subclass and hands off to a per-type builder. Each builder writes the shared keys
 * (index, name, type, flags, label, description and, for all but secure, pattern). It then writes
 * a type-specific "value" and, for the two select types, an "allowedValues" array. The index field
 * is shared state: every built object takes its current value and increments it, so successive
 * calls on one instance are numbered 0, 1, 2 and so on.
 */
package ucd.pacc.upload;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import ucd.pacc.model.CheckboxPropertyDefinitionOptions;
import ucd.pacc.model.DateTimePropertyDefinitionOptions;
import ucd.pacc.model.MultiSelectPropertyDefinitionOptions;
import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.model.PropertyDefinitionOptions;
import ucd.pacc.model.PropertyExpressionPropertyDefinitionOptions;
import ucd.pacc.model.SecurePropertyDefinitionOptions;
import ucd.pacc.model.SelectPropertyDefinitionOptions;
import ucd.pacc.model.SelectPropertyValue;
import ucd.pacc.model.Stringish;
import ucd.pacc.model.TextAreaPropertyDefinitionOptions;
import ucd.pacc.model.TextPropertyDefinitionOptions;
import ucd.pacc.util.Util;

public class PropertyDefinitionToJsonBuilder {

    /**
     * Running position written as "index". It starts at 0 for each instance and is never reset, so
     * one instance numbers every definition it builds in call order.
     */
    private int index;

    public JsonObject createPropertyDefinition(PropertyDefinition propdef) {
        // For the first five types the options may be absent. The cast inside map runs only when
        // they are present, and it throws ClassCastException if they belong to another options
        // subclass.
        Optional<PropertyDefinitionOptions> options = propdef.getOptions();
        switch (propdef.getType()) {
            case TEXT:
                return createTextPropertyDefinition(propdef, 
                                                    options.map(TextPropertyDefinitionOptions.class::cast));
            case TEXT_AREA:
                return createTextAreaPropertyDefinition(propdef, 
                                                        options.map(TextAreaPropertyDefinitionOptions.class::cast));
            case SECURE:
                return createSecurePropertyDefinition(propdef, 
                                                      options.map(SecurePropertyDefinitionOptions.class::cast));
            case CHECKBOX:
                return createCheckboxPropertyDefinition(propdef, 
                                                        options.map(CheckboxPropertyDefinitionOptions.class::cast));
            case DATE_TIME:
                return createDateTimePropertyDefinition(propdef, 
                                                        options.map(DateTimePropertyDefinitionOptions.class::cast));
            case MULTI_SELECT:
                // Select and multi-select require options; an empty Optional makes get() throw
                // NoSuchElementException.
                return createMultiSelectPropertyDefinition(propdef, (MultiSelectPropertyDefinitionOptions) options.get());
            case SELECT:
                return createSelectPropertyDefinition(propdef, (SelectPropertyDefinitionOptions) options.get());
            default:
                // Any type without a case here fails at once rather than producing partial JSON.
                throw new RuntimeException("unimplemented propdef type: " + propdef.getType());
        }
    }

    protected JsonObject createTextPropertyDefinition(PropertyDefinition propdef, 
                                                      Optional<TextPropertyDefinitionOptions> options) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // Text output is the common keys plus a "value" taken from the default, or "" when there
        // is none.
        configureCommonPropertyDefinitionSettings(propdef, options, builder);
        configurePropertyExpressionDefinitionSettings(options, builder);
        return builder.build();
    }

    protected JsonObject createTextAreaPropertyDefinition(PropertyDefinition propdef, 
                                                          Optional<TextAreaPropertyDefinitionOptions> options) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        configureCommonPropertyDefinitionSettings(propdef, options, builder);
        configurePropertyExpressionDefinitionSettings(options, builder);
        return builder.build();
    }

    protected JsonObject createSecurePropertyDefinition(PropertyDefinition propdef, 
                                                        Optional<SecurePropertyDefinitionOptions> options) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // Secure definitions skip the common helper, so their JSON has no "pattern" key.
        configurePropertyDefinitionSettings(propdef, options, builder);
        configurePropertyExpressionDefinitionSettings(options, builder);
        return builder.build();
    }

    protected JsonObject createCheckboxPropertyDefinition(PropertyDefinition propdef, 
                                                          Optional<CheckboxPropertyDefinitionOptions> options) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        configureCommonPropertyDefinitionSettings(propdef, options, builder);
        // Absent options give "false". Otherwise the default is converted with String.valueOf, so
        // the value is a JSON string, not a JSON boolean.
        builder.add("value", options.map(CheckboxPropertyDefinitionOptions::getDefaultValue)
			.map(String::valueOf)
			.orElse("false"));
        return builder.build();
    }

    protected JsonObject createDateTimePropertyDefinition(PropertyDefinition propdef, 
                                                          Optional<DateTimePropertyDefinitionOptions> options) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        configureCommonPropertyDefinitionSettings(propdef, options, builder);
        // The default instant is sent as epoch milliseconds in a string; for example, an instant
        // one second after the epoch becomes "1000". No default gives "".
        builder.add("value", options.flatMap(DateTimePropertyDefinitionOptions::getDefaultValue)
			.map(Instant::toEpochMilli)
			.map(String::valueOf)
			.orElse(""));
        return builder.build();
    }

    protected JsonObject createSelectPropertyDefinition(PropertyDefinition propdef, 
                                                        SelectPropertyDefinitionOptions options) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        configureCommonPropertyDefinitionSettings(propdef, Optional.of(options), builder);
        // Marks the entry whose value equals the default as selected.
        builder.add("allowedValues", createAllowedValuesForSelect(options.getValues(), options.getDefaultValue()));
        // "value" repeats the default's string, or "" when no default is set.
        builder.add("value", options.getDefaultValue().map(Stringish::getValue).orElse(""));
        return builder.build();
    }

    protected JsonObject createMultiSelectPropertyDefinition(PropertyDefinition propdef, 
                                                             MultiSelectPropertyDefinitionOptions options) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        configureCommonPropertyDefinitionSettings(propdef, Optional.of(options), builder);
        builder.add("allowedValues", createAllowedValuesForMultiSelect(options.getValues(), options.getDefaultValues()));
        // Defaults are joined with commas, so defaults "a" and "b" give "a,b", and no defaults
        // give "".
        builder.add("value", 
                    options.getDefaultValues().stream()
                           .map(Stringish::getValue)
                           .collect(Collectors.joining(",")));
        return builder.build();
    }

    /**
     * Adds "pattern" on top of the base settings. Every type except secure, including both
     * selects, goes through here.
     */
    protected void configureCommonPropertyDefinitionSettings(PropertyDefinition propdef, 
                                                             Optional<? extends PropertyDefinitionOptions> options, 
                                                             JsonObjectBuilder builder) {
        configurePropertyDefinitionSettings(propdef, options, builder);
        // A missing pattern is written as "" rather than omitted.
        builder.add("pattern", options.flatMap(PropertyDefinitionOptions::getPattern)
			.map(Stringish::getValue)
			.orElse(""));
    }

    /**
     * Writes the keys every definition carries. "inherited" and "isHidden" are always false, and
     * "required" is false when no options are given. "label" falls back to the definition's name,
     * and "description" falls back to "".
     */
    private void configurePropertyDefinitionSettings(PropertyDefinition propdef, 
                                                     Optional<? extends PropertyDefinitionOptions> options, 
                                                     JsonObjectBuilder builder) {
        // Post-increment: this object gets the current index, and the next object built gets one
        // more.
        builder.add("index", index++);
        builder.add("name", propdef.getName().getValue());
        builder.add("type", propdef.getJsonKeyword());
        builder.add("inherited", false);
        builder.add("isHidden", false);
        builder.add("required", options.map(PropertyDefinitionOptions::isRequired)
			.orElse(false));
        builder.add("label", options.flatMap(PropertyDefinitionOptions::getLabel)
			.map(Stringish::getValue)
			.orElse(propdef.getName().getValue()));
        builder.add("description", options.flatMap(PropertyDefinitionOptions::getDescription)
			.map(Stringish::getValue)
			.orElse(""));
    }

    /**
     * Writes "value" from the options' default string for text, text area and secure definitions,
     * using "" when there is none.
     */
    protected void configurePropertyExpressionDefinitionSettings(Optional<? extends PropertyExpressionPropertyDefinitionOptions> options, 
                                                                 JsonObjectBuilder builder) {
        builder.add("value", options.flatMap(PropertyExpressionPropertyDefinitionOptions::getDefaultValue)
			.map(Stringish::getValue)
			.orElse(""));
    }

    private JsonArray createAllowedValues(List<SelectPropertyValue> values) {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        values.stream()
              .map((v) -> createSelectPropertyValue(v, false))
              .forEach(builder::add);
        return builder.build();
    }

    private JsonArray createAllowedValuesForSelect(List<SelectPropertyValue> values, 
                                                   Optional<SelectPropertyValue> defaultValue) {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        // null stands for "no default", so the comparison below never matches. With values x and y
        // and default y, only y is marked selected.
        String defaultValueStr = defaultValue.map(Stringish::getValue).orElse(null);
        values.stream()
              .map((v) -> createSelectPropertyValue(v, defaultValueStr != null && v.getValue()
				.equals(defaultValueStr)))
              .forEach(builder::add);
        return builder.build();
    }

    private JsonArray createAllowedValuesForMultiSelect(List<SelectPropertyValue> values, 
                                                        List<SelectPropertyValue> defaultValues) {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        // Selection compares value strings, so an entry is selected if any default has the same
        // text. With values a, b and c and defaults a and c, entries a and c are selected.
        List<String> defaultValueStrings = defaultValues.stream()
                                                        .map(Stringish::getValue)
                                                        .collect(Collectors.toList());
        values.stream()
              .map((v) -> createSelectPropertyValue(v, defaultValueStrings.contains(v.getValue())))
              .forEach(builder::add);
        return builder.build();
    }

    /**
     * Builds one allowed-value entry. Its label is the select value's label text or, when there is
     * no label, the value itself.
     */
    protected JsonObject createSelectPropertyValue(SelectPropertyValue selectPropertyValue, 
                                                   boolean selected) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        String value = selectPropertyValue.getValue();
        builder.add("value", value);
        Util.ifPresentOrElse(selectPropertyValue.getLabel(), 
                             (label) -> builder.add("label", label.getValue()), 
                             () -> builder.add("label", value));
        builder.add("selected", selected);
        return builder.build();
    }
}
