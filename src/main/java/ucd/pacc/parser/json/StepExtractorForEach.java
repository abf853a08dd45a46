/*
 * Shared base for the for-each step extractors. A subclass's extract builds its step and then
 * calls configureStep, which fills in the nested graph first and then the tags. Each subclass
 * decides only where its tags live, by implementing findTags.
 */
package ucd.pacc.parser.json;

import java.util.stream.Stream;

import javax.json.JsonObject;

import ucd.pacc.model.AbstractForEachStep;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.ResourceTagName;
import ucd.pacc.util.JsonUtil;

/**
 * Helper class for extracting the for-each steps: the nested graph and the tags.
 *
 * @param <T> the type of step extracted
 */
abstract class StepExtractorForEach<T extends AbstractForEachStep> extends StepExtractor<T> {

    StepExtractorForEach(
        ParseSourcePosition position,
        JsonObject object,
        String context,
        JsonUtil jsonUtil) {
        super(position, object, context, jsonUtil);
    }

    /**
     * The nested graph is the step's one child of type "graph". It is read like the outer graph,
     * with the same position, and its errors come out the same way.
     */
    protected void configureStep(T step) {
        JsonObject graph = this.mustFindJsonObjectNode(new JsonPath("$.children[?(@.type == 'graph')]"));
        step.setGraph(new GraphExtractor(graph, this.position, this.jsonUtil).extract());
        // Tags are added after the graph. The subclasses build findTags as lazy stream pipelines,
        // so any error about a tag is raised here, while the stream is consumed.
        this.findTags().forEach(step::addTag);
    }

    /**
     * Each subclass reads tags from its own key and yields nothing when that key is absent.
     */
    protected abstract Stream<ResourceTagName> findTags();
}
