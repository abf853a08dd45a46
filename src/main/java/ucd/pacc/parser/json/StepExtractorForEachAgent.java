/*
 * Extracts a for-each-agent step. The step is created from the name, the shared for-each base
 * fills in the nested graph and tags, and then the optional iteration limit is applied. Here the
 * tags are an array of plain strings under "tagIds", each turned into a ResourceTagName.
 */
package ucd.pacc.parser.json;

import java.util.Optional;
import java.util.stream.Stream;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;

import ucd.pacc.model.ForEachAgentStep;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.ResourceTagName;
import ucd.pacc.util.JsonUtil;

/**
 * Builds a for-each-agent step from a required "name", the "tagIds" strings, the "maxIteration"
 * limit and the nested graph.
 */
class StepExtractorForEachAgent extends StepExtractorForEach<ForEachAgentStep> {

    StepExtractorForEachAgent(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "for each agent step", jsonUtil);
    }

    @Override
    public ForEachAgentStep extract() {
        var step = new ForEachAgentStep(this.position, this.getStepName());
        this.configureStep(step);
        // getMaxConcurrentProcesses reads "maxIteration"; left out, the step keeps its default.
        this.getMaxConcurrentProcesses().ifPresent(step::setMaxConcurrentAgents);
        return step;
    }

    @Override
    protected Stream<ResourceTagName> findTags() {
        // A missing "tagIds" gives an empty stream. Otherwise each entry passes through peek
        // before map, so the string check runs on an element before that same element is cast.
        // Example: ["a","b"] yields two tag names, a then b, in array order.
        return Optional.ofNullable(this.object.getJsonArray("tagIds")).map(JsonArray::stream).orElse(Stream.empty())
                .peek(id -> this.checkIsJsonString("tagIds", id))
                .map(JsonString.class::cast).map(JsonString::getString)
                .map(this.createParser(ResourceTagName::new));
    }
}
