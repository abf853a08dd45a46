/*
 * Base class for the three process configuration builders. generateConfigurations stores the raw
 * JSON text and calls the subclass's build() for the type-specific fields. It then parses the same
 * text with javax.json and adds the property definitions and the description that every process
 * type shares. Each call overwrites the json and jsonObject fields.
 */
package ucd.pacc.util.processconfiguration;

import java.io.StringReader;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

import ucd.pacc.download.PropertyDefinitionBuilder;
import ucd.pacc.model.ProcessConfigurations;
import ucd.pacc.model.PropertyDefinition;
import ucd.pacc.util.JsonDataFinder;
import ucd.pacc.util.JsonUtil;

public abstract class ProcessConfigurationBuilder<T extends ProcessConfigurations> {

    JsonObject jsonObject;
    String json;
    private PropertyDefinitionBuilder builder = new PropertyDefinitionBuilder();

    public T generateConfigurations(String json) {
        this.json = json;
        T config = this.build();

        // jsonObject is set only after build() has returned, so subclasses must read the json
        // text, not this field. readObject fails on JSON whose top level is not an object.
        this.jsonObject = Json.createReader(new StringReader(json)).readObject();
        config.setPropertyDefinitions(this.getPropertyDefinitionsFromJson());

        this.getDescriptionFromString().ifPresent(config::setDescription);

        return config;
    }

    abstract T build();

    List<PropertyDefinition> getPropertyDefinitionsFromJson() {
        return builder.build(jsonObject, new JsonUtil()).collect(Collectors.toList());
    }

    Optional<String> getDescriptionFromString() {
        return JsonDataFinder.findDataInJson(json, "$.description").map( o -> (String) o);
    }
}
