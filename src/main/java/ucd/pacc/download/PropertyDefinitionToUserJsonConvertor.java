/*
 * Turns a list of property definitions into a javax.json array with one object per definition.
 * Each object is first built as a Jettison JSONObject holding name, type and required, then
 * reparsed from its text. addAppropriatePropertyTypeDefinitionToUserJson picks a per-type method
 * by the definition's type; that method casts the options and adds label, description, pattern,
 * required and default keys. Select and multi-select both go through
 * processMultiValuedPropertyDefinitionOptions, which wraps each allowed value, marks defaults
 * through a DefaultValueSelector and writes an allowedValues array. A definition that fails to
 * convert is logged to stderr and left out of the result.
 */
package ucd.pacc.download;

import java.io.StringReader;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonReader;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.model.CheckboxPropertyDefinitionOptions;
import ucd.pacc.model.CommonPropertyDefinitionOptions;
import ucd.pacc.model.DateTimePropertyDefinitionOptions;
import ucd.pacc.model.MultiSelectPropertyDefinitionOptions;
import ucd.pacc.model.MultiValuedPropertyDefinitionOptions;
import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.model.PropertyDefinitionOptions;
import ucd.pacc.model.SecurePropertyDefinitionOptions;
import ucd.pacc.model.SelectPropertyDefinitionOptions;
import ucd.pacc.model.TextAreaPropertyDefinitionOptions;
import ucd.pacc.model.TextPropertyDefinitionOptions;

public class PropertyDefinitionToUserJsonConvertor {
    public void addAppropriatePropertyTypeDefinitionToUserJson(
            PropertyDefinition propdef,
            PropertyDefinitionOptions options,
            JSONObject propJson
    ) {
        // Each branch casts options to the class that matches the type, so options of any other
        // class throw ClassCastException. The default branch throws RuntimeException for types not
        // listed, including a null type. Inside serializePropertyDefinitions either exception is
        // caught and the definition is skipped.
        switch (propdef.getType()) {
            case TEXT -> processTextPropertyDefinitionOptions(propdef,(TextPropertyDefinitionOptions) options,propJson);
            case TEXT_AREA -> processTextAreaPropertyDefinitionOptions(propdef,(TextAreaPropertyDefinitionOptions) options,propJson);
            case SECURE -> processSecurePropertyDefinitionOptions(propdef,(SecurePropertyDefinitionOptions) options,propJson);
            case CHECKBOX -> processCheckboxPropertyDefinitionOptions(propdef,(CheckboxPropertyDefinitionOptions) options,propJson);
            case DATE_TIME -> processDateTimePropertyDefinitionOptions(propdef,(DateTimePropertyDefinitionOptions) options,propJson);
            case MULTI_SELECT -> processMultiSelectPropertyDefinitionOptions(propdef,(MultiSelectPropertyDefinitionOptions) options,propJson);
            case SELECT -> processSelectPropertyDefinitionOptions(propdef,(SelectPropertyDefinitionOptions) options,propJson);
            default -> throw new RuntimeException("unimplemented propdef type: "+propdef.getType());
        }
    }


    public void processTextPropertyDefinitionOptions(
            PropertyDefinition propdef,
            TextPropertyDefinitionOptions options,
            JSONObject propJson
    ){
        // Common options are written before the default, and each is added only when present.
        // Jettison put replaces an existing key, so a required true from the common options
        // overwrites the required flag written earlier by serializePropertyDefinitions.
        options.getCommonOptions().ifPresent(option->processCommonPropertyDefinitionOptions(option,propJson));
        options.getDefaultValue().ifPresent(value->addKeyValueToJson("default",value.getValue(),propJson));
    }

    public void processTextAreaPropertyDefinitionOptions(
            PropertyDefinition propdef,
            TextAreaPropertyDefinitionOptions options,
            JSONObject propJson
    ){
        options.getCommonOptions().ifPresent(option->processCommonPropertyDefinitionOptions(option,propJson));
        options.getDefaultValue().ifPresent(value->addKeyValueToJson("default",value.getValue(),propJson));
    }

    public void processSecurePropertyDefinitionOptions(
            PropertyDefinition propdef,
            SecurePropertyDefinitionOptions options,
            JSONObject propJson
    ){
        // This calls the CommonPropertyDefinitionOptions overload of
        // processSecurePropertyDefinitionOptions, not processCommonPropertyDefinitionOptions, so a
        // pattern is never written for secure properties.
        options.getCommonOptions().ifPresent(option->processSecurePropertyDefinitionOptions(option,propJson));
        options.getDefaultValue().ifPresent(value->addKeyValueToJson("default",value.getValue(),propJson));
    }

    public void processCheckboxPropertyDefinitionOptions(
            PropertyDefinition propdef,
            CheckboxPropertyDefinitionOptions options,
            JSONObject propJson
    ){
        options.getCommonOptions().ifPresent(option->processCommonPropertyDefinitionOptions(option,propJson));
        // Unlike the other types, the checkbox default is not an Optional and is written on every
        // call.
        addKeyValueToJson("default",options.getDefaultValue(),propJson);
    }

    public void processDateTimePropertyDefinitionOptions(
            PropertyDefinition propdef,
            DateTimePropertyDefinitionOptions options,
            JSONObject propJson
    ){
        options.getCommonOptions().ifPresent(option->processCommonPropertyDefinitionOptions(option,propJson));
        // The Instant default is stored as a formatted string, not as epoch time, using
        // getReadableDateTimeFromEpoch below.
        options.getDefaultValue().ifPresent(value->addKeyValueToJson("default",getReadableDateTimeFromEpoch(value),propJson));
    }

    /**
     * The result depends on the JVM's default time zone and has minute precision, so seconds are
     * dropped. For example, Instant.EPOCH on a host set to UTC gives "01/01/1970 00:00".
     */
    public String getReadableDateTimeFromEpoch(Instant instant) {
        LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

        return dateTime.format(formatter);
    }

    /**
     * Processes SelectPropertyDefinitionOptions and adds them to JSON object.
     */
    public void processSelectPropertyDefinitionOptions(
            PropertyDefinition propdef,
            SelectPropertyDefinitionOptions options,
            JSONObject propJson
    ) {
        // A select has one default value and a multi-select has a list of them. Both are handed to
        // DefaultValueSelector, so the shared method below marks selected entries the same way.
        final DefaultValueSelector selector =new DefaultValueSelector(options.getDefaultValue());
        processMultiValuedPropertyDefinitionOptions(options,selector,propJson);
    }

    /**
     * Processes MultiSelectPropertyDefinitionOptions and adds them to JSON object.
     */
    public void processMultiSelectPropertyDefinitionOptions(
            PropertyDefinition propdef,
            MultiSelectPropertyDefinitionOptions options,
            JSONObject propJson
    ) {
        final DefaultValueSelector selector =new DefaultValueSelector(options.getDefaultValues());
        processMultiValuedPropertyDefinitionOptions(options,selector,propJson);
    }

    /**
     * Processes MultiValuedPropertyDefinitionOptions and adds them to JSON object.
     */
    public void processMultiValuedPropertyDefinitionOptions(
            MultiValuedPropertyDefinitionOptions options,
            DefaultValueSelector selector,
            JSONObject propJson

    ){
        // The array is put into propJson while it is still empty and is filled by the loop below.
        // The allowedValues key is written even when there are no values.
        final JSONArray jsonArray = new JSONArray();
        addKeyValueToJson("allowedValues",jsonArray,propJson);
        // Values keep the order of getValues(). Each one is wrapped with a selected flag, passed
        // through selector.selectIfDefault, and written as its own object into the array. Common
        // options are added only after allowedValues.
        options.getValues().stream().map(SelectPropertyValueWithSelectedFlag::new)
                .map(selector::selectIfDefault).forEach(value->{
                    final JSONObject multiValueJson = new JSONObject();
                    jsonArray.put(multiValueJson);
                    processSelectPropertyValueWithSelectedFlag(value,multiValueJson);
                });
        options.getCommonOptions().ifPresent(commons->processCommonPropertyDefinitionOptions(commons,propJson));

    }

    /**
     * Processes SelectPropertyValueWithSelectedFlag and adds them to JSON object.
     */
    public void processSelectPropertyValueWithSelectedFlag(
            SelectPropertyValueWithSelectedFlag value,
            JSONObject propJson
    ){
        // The label key is written only when a label is present, and selected only when it is
        // true, so an unselected entry has no selected key. The value key is written for every
        // entry.
        final boolean hasLabel = value.getLabel().isPresent();
        final boolean isSelected = value.isSelected();
        if (hasLabel){
            addKeyValueToJson("label",value.getLabel().get().getValue(),propJson);
        }
        if (isSelected){
            addKeyValueToJson("selected",true,propJson);
        }
        addKeyValueToJson("value",value.getValue().getValue(),propJson);
    }


    /**
     * Processes CommonPropertyDefinitionOptions and adds them to JSON object.
     */
    public void processCommonPropertyDefinitionOptions(
            CommonPropertyDefinitionOptions options,
            JSONObject propJson
    ){
        options.getLabel().ifPresent(label->addKeyValueToJson("label",label.getValue(),propJson));
        options.getDescription().ifPresent(description->addKeyValueToJson("description",description.getValue(),propJson));
        options.getPattern().ifPresent(pattern->addKeyValueToJson("pattern",pattern.getValue(),propJson));
        // Only true is written. When required is false, the value put earlier by
        // serializePropertyDefinitions stays as it was.
        if(options.isRequired()){
            addKeyValueToJson("required",options.isRequired(),propJson);
        }

    }

    /**
     * Same as processCommonPropertyDefinitionOptions except that pattern is left out.
     */
    public void processSecurePropertyDefinitionOptions(
            CommonPropertyDefinitionOptions options,
            JSONObject propJson
    ){
        options.getLabel().ifPresent(label->addKeyValueToJson("label",label.getValue(),propJson));
        options.getDescription().ifPresent(description->addKeyValueToJson("description",description.getValue(),propJson));

        if(options.isRequired()){
            addKeyValueToJson("required",options.isRequired(),propJson);
        }

    }





    /**
     * Adds a key-value pair to a JSON object.
     */
    public void addKeyValueToJson(String key, Object value, JSONObject json)  {
        // Jettison's put declares a checked JSONException. Wrapping it as a RuntimeException lets
        // this method be called from the lambdas used throughout the class.
        try {
            json.put(key,value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A single convertor instance serves every definition. Each definition has its own try block,
     * so a failure drops only that entry, and the returned array can be shorter than defs.
     */
    public static JsonArray serializePropertyDefinitions(List<PropertyDefinition> defs) {
        JsonArrayBuilder finalArray = Json.createArrayBuilder();
        PropertyDefinitionToUserJsonConvertor convertor = new PropertyDefinitionToUserJsonConvertor();

        for (PropertyDefinition def : defs) {
            JSONObject jettisonObj = new JSONObject();
            try {
                // Name and type are passed through cleanString, so a null becomes "" and quotes or
                // backslashes are removed before they reach the JSON.
                jettisonObj.put("name", cleanString(def.getName()));
                jettisonObj.put("type", cleanString(def.getType().getJsonKeyword()));
                
                if (def.getOptions().isPresent()) {
                    // This baseline required flag is written before the type-specific keys. Common
                    // options can later replace it only with true.
                    jettisonObj.put("required", def.getOptions().get().isRequired());
                    convertor.addAppropriatePropertyTypeDefinitionToUserJson(def, def.getOptions().get(), jettisonObj);
                } else {
                    jettisonObj.put("required", false);
                }
                
                // The Jettison object is bridged to javax.json by serialising it to text and
                // parsing it again. The reader is closed in finally even when readObject throws.
                JsonReader reader = Json.createReader(new StringReader(jettisonObj.toString()));
                try {
                    finalArray.add(reader.readObject());
                } finally {
                    reader.close();
                }
            } catch (Exception e) {
                System.err.println("Failed to convert property " + def.getName() + ": " + e.getMessage());
            }
        }
        
        return finalArray.build();
    }

    /**
     * Trims the text and strips matching outer double quotes repeatedly, then removes every
     * remaining backslash and double quote. For example, "\"\"ab\"\"" becomes "ab". A lone quote
     * leaves the loop because of the length check and is then removed by replace, giving "". A
     * null input gives "".
     */
    private static String cleanString(Object input) {
        if (input == null) return "";
        String val = input.toString().trim();
        while (val.startsWith("\"") && val.endsWith("\"") && val.length() > 1) {
            val = val.substring(1, val.length() - 1);
        }
        return val.replace("\\", "").replace("\"", "");
    }
}
