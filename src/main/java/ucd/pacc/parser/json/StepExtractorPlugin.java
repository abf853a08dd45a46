/*
 * Extracts a plugin step. The three required strings build the step, and then the properties,
 * working directory, precondition script and post-processing data are added in turn. A
 * "postProcessingScript" object contributes its string entries as properties, while the inherited
 * findPostProcessingScriptName supplies the script's name separately.
 */
package ucd.pacc.parser.json;

import java.util.Optional;
import java.util.stream.Stream;

import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.PluginCommandName;
import ucd.pacc.model.PluginName;
import ucd.pacc.model.PluginStep;
import ucd.pacc.model.Property;
import ucd.pacc.model.WorkingDirectory;
import ucd.pacc.util.JsonUtil;
import ucd.pacc.util.Util;

/**
 * Builds a plugin step: required "name", "pluginName" and "commandName"; the "properties"; and
 * the optional working directory, precondition script and post-processing script.
 */
class StepExtractorPlugin extends StepExtractor<PluginStep> {

    StepExtractorPlugin(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "plugin step", jsonUtil);
    }

    @Override
    public PluginStep extract() {
        var step = new PluginStep(this.position, this.getStepName(), this.getPluginName(), this.getCommandName());
        this.findProperties().forEach(step::addProperty);
        // The working directory is always set, so an absent directory is stored as an empty
        // Optional.
        step.setWorkingDirectory(this.getWorkingDirectory());
        step.setPreconditionScript(this.getPreconditionScript());
        this.findPostProcessingProperties().forEach(step::addPostProcessingProperty);
        // The script's name is stored apart from its properties and is read independently of them.
        step.setPostProcessingPropertyName(this.findPostProcessingScriptName());
        return step;
    }

    private PluginName getPluginName() {
        return this.parse(PluginName::new, this.mustGetString("pluginName"));
    }

    private PluginCommandName getCommandName() {
        // "commandName" is required like "pluginName", and each is parsed into its own name type.
        return this.parse(PluginCommandName::new, this.mustGetString("commandName"));
    }

    private Optional<WorkingDirectory> getWorkingDirectory() {
        // An empty string is treated as absent.
        return this.findString(new JsonKey("workingDir"), BASE).filter(Util::isNotEmpty)
                .map(this.createParser(WorkingDirectory::new));
    }

    /**
     * The string entries of a "postProcessingScript" object. A script given as a string (a
     * reference) has none, and entries of other types are left out, since a property holds a
     * string.
     */
    private Stream<Property> findPostProcessingProperties() {
        // get returns null for a missing key, and null fails the instanceof test, so a missing
        // script yields no properties, just like a script given as a string. Example:
        // {"a":"x","b":1} gives one property, from "a".
        JsonValue script = this.object.get("postProcessingScript");
        if (!(script instanceof JsonObject)) {
            return Stream.empty();
        }
        return ((JsonObject) script).entrySet().stream()
                .filter(entry -> entry.getValue() instanceof JsonString)
                .map(this::extractProperty);
    }
}
