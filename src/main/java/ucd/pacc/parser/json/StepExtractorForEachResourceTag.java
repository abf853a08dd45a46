/*
 * Extracts a for-each-resource-tag step in the same order as the agent variant: the step from its
 * name, then the nested graph and tags through the shared base, then the optional iteration limit,
 * which is stored as the concurrent-tag count. Here the tags are objects under "tags", and only
 * each object's "id" string is kept.
 */
package ucd.pacc.parser.json;

import java.util.Optional;
import java.util.stream.Stream;

import javax.json.JsonArray;
import javax.json.JsonObject;

import ucd.pacc.model.ForEachResourceTagStep;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.ResourceTagName;
import ucd.pacc.util.JsonUtil;

/**
 * Builds a for-each-resource-tag step from a required "name", the "tags" objects, the
 * "maxIteration" limit and the nested graph.
 */
class StepExtractorForEachResourceTag extends StepExtractorForEach<ForEachResourceTagStep> {

    StepExtractorForEachResourceTag(
        ParseSourcePosition position,
        JsonObject object,
        JsonUtil jsonUtil) {
        super(position, object, "for each resource tag step", jsonUtil);
    }

    @Override
    public ForEachResourceTagStep extract() {
        var step = new ForEachResourceTagStep(this.position, this.getStepName());
        this.configureStep(step);
        // getMaxConcurrentProcesses reads "maxIteration"; left out, the step keeps its default.
        this.getMaxConcurrentProcesses().ifPresent(step::setMaxConcurrentTags);
        return step;
    }

    /**
     * Each tag is an object whose "id" is the tag.
     */
    @Override
    protected Stream<ResourceTagName> findTags() {
        // getString with a null default gives null when "id" is absent or is not a string, so both
        // cases reach mustGet as an empty Optional under the key "id". Example: [{"id":"web"}]
        // yields one tag built from "web".
        return Optional.ofNullable(this.object.getJsonArray("tags")).map(JsonArray::stream).orElse(Stream.empty())
                .map(JsonObject.class::cast)
                .map(tag -> this.mustGet(Optional.ofNullable(tag.getString("id", null)), "id"))
                .map(this.createParser(ResourceTagName::new));
    }
}
