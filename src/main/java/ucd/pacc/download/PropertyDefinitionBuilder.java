/*
 * Turns property-definition JSON objects from a javax.json tree into PropertyDefinition objects
 * with options specific to each type. Both build overloads store the input object and JsonUtil in
 * fields and then stream the elements of a named array, "propDefs" unless a key is given, so every
 * helper depends on the state set by the last build call. An element whose name or type comes out
 * empty is dropped; each remaining one gets options chosen by a switch on its type. Scalar fields
 * are read through getProperty, which asks jsonUtil for a single string at "$.field" and treats
 * empty strings as absent. Defaults prefer "default" over "value", while select types prefer
 * allowedValues entries flagged selected.
 */
package ucd.pacc.download;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.JsonObject;

import ucd.pacc.model.CheckboxPropertyDefinitionOptions;
import ucd.pacc.model.DateTimePropertyDefinitionOptions;
import ucd.pacc.model.MultiSelectPropertyDefinitionOptions;
import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.model.PropertyDefinitionOptions;
import ucd.pacc.model.PropertyDefinitionType;
import ucd.pacc.model.PropertyDescription;
import ucd.pacc.model.PropertyExpression;
import ucd.pacc.model.PropertyLabel;
import ucd.pacc.model.PropertyName;
import ucd.pacc.model.PropertyPattern;
import ucd.pacc.model.SecurePropertyDefinitionOptions;
import ucd.pacc.model.SelectPropertyDefinitionOptions;
import ucd.pacc.model.SelectPropertyValue;
import ucd.pacc.model.TextAreaPropertyDefinitionOptions;
import ucd.pacc.model.TextPropertyDefinitionOptions;
import ucd.pacc.util.JsonUtil;
import ucd.pacc.util.Util;

public class PropertyDefinitionBuilder {
    /**
     * Set by build and read by the helpers; a helper called before any build dereferences a null
     * jsonUtil and throws NullPointerException.
     */
    JsonObject object;
    JsonUtil jsonUtil;

    public Stream<PropertyDefinition> build(JsonObject obj, JsonUtil util) {
        object = obj;
        jsonUtil = util;

        return findPropertyDefinitions();
    }

    public Stream<PropertyDefinition> build(JsonObject obj, JsonUtil util, String jsonArrayKey) {
        object = obj;
        jsonUtil = util;

        return findPropertyDefinitions(jsonArrayKey);
    }

    private Stream<PropertyDefinition> findPropertyDefinitions() {
        // javax.json getJsonArray returns null when the key is missing, which becomes an empty
        // stream here; it throws ClassCastException if the value is not an array. Elements are
        // narrowed to JsonObject before extraction.
        return Optional.ofNullable(object.getJsonArray("propDefs"))
                .map(Collection::stream)
                .orElse(Stream.empty())
                .flatMap(Util.asInstanceofStream(JsonObject.class))
                .flatMap(this::extractPropertyDefinition);
    }
    
    /**
     * Same pipeline as the no-argument version, reading the array under a key chosen by the
     * caller.
     */
    private Stream<PropertyDefinition> findPropertyDefinitions(String jsonArrayKey) {
        return Optional.ofNullable(object.getJsonArray(jsonArrayKey))
                .map(Collection::stream)
                .orElse(Stream.empty())
                .flatMap(Util.asInstanceofStream(JsonObject.class))
                .flatMap(this::extractPropertyDefinition);
    }


    /**
     * Returns a stream of zero or one element so callers can flatMap it; a definition that is
     * returned always has its options set.
     */
    protected Stream<PropertyDefinition> extractPropertyDefinition(JsonObject jsonPropdef) {
        final Optional<PropertyName> name = getName(jsonPropdef);
        final Optional<PropertyDefinitionType> type = getType(jsonPropdef);
        if (name.isPresent() && type.isPresent()) {
            final PropertyDefinition definition = new PropertyDefinition(type.get(), name.get());
            // Options are built after the definition exists because the switch in
            // extractPropertyDefinitionOptions reads the definition's type.
            definition.setOptions(Optional.of(extractPropertyDefinitionOptions(definition, jsonPropdef)));
            return Stream.of(definition);
        } else {
            return Stream.empty();
        }
    }

    protected PropertyDefinitionOptions extractPropertyDefinitionOptions(final PropertyDefinition propdef, final JsonObject jsonPropdef) {
        final PropertyDefinitionType type = propdef.getType();

        switch (type) {
            case TEXT:
                return extractTextPropertyDefinitionOptions(jsonPropdef);

            case TEXT_AREA:
                return extractTextAreaPropertyDefinitionOptions(jsonPropdef);

            case SECURE:
                return extractSecurePropertyDefinitionOptions(jsonPropdef);

            case CHECKBOX:
                return extractCheckboxPropertyDefinitionOptions(jsonPropdef);

            case DATE_TIME:
                return extractDateTimePropertyDefinitionOptions(jsonPropdef);

            case SELECT:
                return extractSelectPropertyDefinitionOptions(jsonPropdef);

            case MULTI_SELECT:
                return extractMultiSelectPropertyDefinitionOptions(jsonPropdef);

            // Reached only for a PropertyDefinitionType constant not listed above; the exception
            // ends the whole stream pipeline, not just this element.
            default:
                throw new RuntimeException("unimplemented property definition type: " + type);
        }
    }

    protected TextPropertyDefinitionOptions extractTextPropertyDefinitionOptions(final JsonObject jsonPropdef) {
        TextPropertyDefinitionOptions options = new TextPropertyDefinitionOptions();
        configureCommonOptions(options, jsonPropdef);
        options.setDefaultValue(getPropertyExpressionDefaultValue(jsonPropdef));
        return options;
    }

    protected TextAreaPropertyDefinitionOptions extractTextAreaPropertyDefinitionOptions(final JsonObject jsonPropdef) {
        TextAreaPropertyDefinitionOptions options = new TextAreaPropertyDefinitionOptions();
        configureCommonOptions(options, jsonPropdef);
        options.setDefaultValue(getPropertyExpressionDefaultValue(jsonPropdef));
        return options;
    }

    protected SecurePropertyDefinitionOptions extractSecurePropertyDefinitionOptions(final JsonObject jsonPropdef) {
        // Unlike the other types, secure options skip configureCommonOptions, so no pattern is
        // read for them.
        SecurePropertyDefinitionOptions options = new SecurePropertyDefinitionOptions();
        options.setLabel(getLabel(jsonPropdef));
        options.setDescription(getDescription(jsonPropdef));
        options.setRequired(getRequired(jsonPropdef));
        options.setDefaultValue(getPropertyExpressionDefaultValue(jsonPropdef));
        return options;
    }

    protected CheckboxPropertyDefinitionOptions extractCheckboxPropertyDefinitionOptions(final JsonObject jsonPropdef) {
        CheckboxPropertyDefinitionOptions options = new CheckboxPropertyDefinitionOptions();
        configureCommonOptions(options, jsonPropdef);
        // The checkbox default is a plain boolean that comes out false when neither field gives
        // true.
        options.setDefaultValue(getCheckboxDefaultValue(jsonPropdef));
        return options;
    }

    protected DateTimePropertyDefinitionOptions extractDateTimePropertyDefinitionOptions(final JsonObject jsonPropdef) {
        DateTimePropertyDefinitionOptions options = new DateTimePropertyDefinitionOptions();
        configureCommonOptions(options, jsonPropdef);
        options.setDefaultValue(getDateTimeDefaultValue(jsonPropdef));
        return options;
    }

    protected SelectPropertyDefinitionOptions extractSelectPropertyDefinitionOptions(final JsonObject jsonPropdef) {
        SelectPropertyDefinitionOptions options = new SelectPropertyDefinitionOptions();

        configureCommonOptions(options, jsonPropdef);
        // Allowed values are added in array order; the default chosen next is not checked against
        // this list.
        findAllowedValues(jsonPropdef).forEach(options::addValue);
        configureSelectDefaultValue(options, jsonPropdef);

        return options;
    }

    protected MultiSelectPropertyDefinitionOptions extractMultiSelectPropertyDefinitionOptions(final JsonObject jsonPropdef) {
        MultiSelectPropertyDefinitionOptions options = new MultiSelectPropertyDefinitionOptions();

        configureCommonOptions(options, jsonPropdef);
        findAllowedValues(jsonPropdef).forEach(options::addValue);
        configureMultiSelectDefaultValues(options, jsonPropdef);

        return options;
    }

    /**
     * If there is a selected default value in {@code allowedValues}, add it as the default value, otherwise
     * add whatever is under {@code value}, if anything.
     */
    protected void configureSelectDefaultValue(SelectPropertyDefinitionOptions options, final JsonObject jsonPropdef) {
        // Example: allowedValues [{value:"a"},{value:"b",selected:true}] gives default "b"; with
        // nothing selected, the top-level "value" is used, or the default stays empty.
        final Optional<SelectPropertyValue> selectedDefault = findSelectedValueInAllowedValues(jsonPropdef);

        if (selectedDefault.isPresent()) {
            options.setDefaultValue(selectedDefault);
        } else {
            options.setDefaultValue(getSelectPropertyValueValue(jsonPropdef));
        }
    }

    /**
     * If there are any selected values in {@code allowedValues}, add them as the default values, otherwise
     * split up the contents of {@code value} on commas and store each value.
     */
    protected void configureMultiSelectDefaultValues(MultiSelectPropertyDefinitionOptions options, final JsonObject jsonPropdef) {
        // Example: with no selected entries and "value" set to "x,,y", the defaults become "x" and
        // "y" because empty pieces are dropped.
        final List<SelectPropertyValue> selectedDefaults = findAllSelectedValuesInAllowedValues(jsonPropdef);

        if (!selectedDefaults.isEmpty()) {
            selectedDefaults.forEach(options::addDefaultValue);
        } else {
            // Default value has the form `Value1,Value2,Value3`; split on commas and store each entry.
            getProperty(jsonPropdef, this::splitOnCommas, "value")
                    .orElse(Stream.empty()).map(SelectPropertyValue::new)
                    .forEach(options::addDefaultValue);
        }
    }

    protected Stream<SelectPropertyValue> findAllowedValues(final JsonObject jsonPropdef) {
        return Optional.ofNullable(jsonPropdef.getJsonArray("allowedValues"))
                .map(Collection::stream)
                .orElse(Stream.empty())
                .flatMap(Util.asInstanceofStream(JsonObject.class)).flatMap(this::extractSelectPropertyValue);
    }

    /**
     * findFirst runs before the value is read, so if the first selected entry has no non-empty
     * value the result is empty even when a later selected entry has one, and the caller then
     * falls back to "value".
     */
    protected Optional<SelectPropertyValue> findSelectedValueInAllowedValues(final JsonObject jsonPropdef) {
        return Optional.ofNullable(jsonPropdef.getJsonArray("allowedValues"))
                .map(Collection::stream)
                .orElse(Stream.empty())
                .flatMap(Util.asInstanceofStream(JsonObject.class))
                .filter(obj -> jsonUtil.findUnique(obj, "$.selected", Boolean.class).orElse(false))
                .findFirst().flatMap(this::getSelectPropertyValueValue);
    }

    /**
     * Selected entries without a non-empty value become null and are filtered out, so the list
     * keeps only usable values in array order.
     */
    protected List<SelectPropertyValue> findAllSelectedValuesInAllowedValues(final JsonObject jsonPropdef) {
        return Optional.ofNullable(jsonPropdef.getJsonArray("allowedValues"))
                .map(Collection::stream)
                .orElse(Stream.empty())
                .flatMap(Util.asInstanceofStream(JsonObject.class))
                .filter(obj -> jsonUtil.findUnique(obj, "$.selected", Boolean.class).orElse(false))
                .map(obj -> getSelectPropertyValueValue(obj).orElse(null))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Entries without a value are dropped, and a label is set even when it is absent, as an empty
     * Optional.
     */
    protected Stream<SelectPropertyValue> extractSelectPropertyValue(final JsonObject selectPropertyValue) {
        final Optional<SelectPropertyValue> value = getSelectPropertyValueValue(selectPropertyValue);
        final Optional<PropertyLabel> label = getSelectPropertyValueLabel(selectPropertyValue);
        value.ifPresent(v -> {
            v.setLabel(label);
        });
        return value.map(Stream::of).orElse(Stream.empty());
    }

    protected Optional<PropertyLabel> getSelectPropertyValueLabel(final JsonObject propdef) {
        return getProperty(propdef, PropertyLabel::new, "label");
    }

    protected Optional<SelectPropertyValue> getSelectPropertyValueValue(final JsonObject propdef) {
        return getProperty(propdef, SelectPropertyValue::new, "value");
    }

    protected void configureCommonOptions(PropertyDefinitionOptions options, final JsonObject jsonPropdef) {
        options.setLabel(getLabel(jsonPropdef));
        options.setDescription(getDescription(jsonPropdef));
        options.setPattern(getPattern(jsonPropdef));
        options.setRequired(getRequired(jsonPropdef));
    }

    // Prefers the "default" field and falls back to "value".
    protected Optional<PropertyExpression> getPropertyExpressionDefaultValue(final JsonObject propdef) {
        // An empty "default" string counts as absent here, because getProperty filters it out, so
        // "value" is tried next.
        Optional<PropertyExpression> defaultValue = getProperty(propdef, PropertyExpression::new, "default");
        if (defaultValue.isPresent()) {
            return defaultValue;
        }
        return getProperty(propdef, PropertyExpression::new, "value");
    }

    protected boolean getCheckboxDefaultValue(final JsonObject propdef) {
        final Optional<Boolean> defaultVal = jsonUtil.findUnique(propdef, "$.default", Boolean.class);
        if (defaultVal.isPresent()) {
            return defaultVal.get();
        }
        // Boolean.parseBoolean gives true only for "true", ignoring case; any other string gives
        // false.
        return getProperty(propdef, Boolean::parseBoolean, "value").orElse(false); // only intepret true as boolean
    }

    protected Optional<PropertyName> getName(final JsonObject propdef) {
        return getProperty(propdef, PropertyName::new, "name");
    }

    protected Optional<PropertyDefinitionType> getType(final JsonObject propdef) {
        return getProperty(propdef, PropertyDefinitionType::getForJsonKeyword, "type");
    }

    protected Optional<PropertyLabel> getLabel(final JsonObject propdef) {
        return getProperty(propdef, PropertyLabel::new, "label");
    }

    protected Optional<PropertyPattern> getPattern(final JsonObject propdef) {
        return getProperty(propdef, PropertyPattern::new, "pattern");
    }

    protected Optional<PropertyDescription> getDescription(final JsonObject propdef) {
        return getProperty(propdef, PropertyDescription::new, "description");
    }

    /**
     * Builds the path "$." plus fieldName; empty strings are filtered out before the parser runs,
     * so parsers never see "". Exceptions thrown by a parser, such as NumberFormatException from
     * Long.parseLong on "abc", propagate to the caller, and a parser that returns null yields an
     * empty Optional.
     */
    protected <U> Optional<U> getProperty(final JsonObject object, Function<String, U> parser, final String fieldName) {
        return jsonUtil.findUnique(object, "$." + fieldName, String.class)
                .filter(Util::isNotEmpty)
                .map(parser);
    }

    protected boolean getRequired(final JsonObject propdef) {
        // A missing or non-boolean lookup result makes the property optional.
        return jsonUtil.findUnique(propdef, "$.required", Boolean.class).orElse(false);
    }

    /**
     * Convert the {@code default} of {@code propdef}, or else its {@code value}, from epoch milliseconds
     * to an {@link Instant} value.
     */
    protected Optional<Instant> getDateTimeDefaultValue(final JsonObject propdef) {
        // Example: a "default" of "1000" becomes 1970-01-01T00:00:01Z. A non-numeric string throws
        // NumberFormatException, which is not caught here.
        Optional<Instant> defaultVal = getProperty(propdef, Long::parseLong, "default").map(Instant::ofEpochMilli);
        if (defaultVal.isPresent()) {
            return defaultVal;
        }
        return getProperty(propdef, Long::parseLong, "value").map(Instant::ofEpochMilli);
    }

    protected Stream<String> splitOnCommas(final String string) {
        // String.split drops trailing empty pieces, and the filter drops inner ones; pieces are
        // not trimmed. For example, "a,,b," gives "a" and "b", and "a, b" gives "a" and " b".
        return Arrays.stream(string.split(",")).filter(Util::isNotEmpty);
    }

}
