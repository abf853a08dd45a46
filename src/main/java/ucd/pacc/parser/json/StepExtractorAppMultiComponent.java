/*
 * Reads multi-component application steps, whose details sit in a nested chain of children. That
 * chain is a componentEnvironmentIterator child, inside it a child whose type is versionIterator,
 * and, for the name, a componentProcess below that. configureStep adds the component tag and the
 * component concurrency limit on top of the parent's configuration. Resource tags are read from
 * the iterator child, and properties from the outer object are dropped.
 */
package ucd.pacc.parser.json;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.json.JsonObject;

import ucd.pacc.model.AppMultiComponentInventoryStep;
import ucd.pacc.model.InventoryStatusName;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.Property;
import ucd.pacc.model.RemovalType;
import ucd.pacc.model.ResourceTagName;
import ucd.pacc.model.StepName;
import ucd.pacc.util.JsonUtil;

/**
 * Helper class for extracting multi-component process steps
 *
 * @param <T> the type of step extracted
 */
abstract class StepExtractorAppMultiComponent<T extends AppMultiComponentInventoryStep> extends
        StepExtractorAppProcess<T> {

    /**
     * Type string of the inner iterator node, pasted into every JsonPath filter; "v" gives
     * children[?(@.type == 'v')].
     */
    private final String versionIterator;

    StepExtractorAppMultiComponent(
        ParseSourcePosition position,
        JsonObject object,
        String context,
        JsonUtil jsonUtil,
        String versionIterator) {
        super(position, object, context, jsonUtil);
        this.versionIterator = versionIterator;
        Objects.requireNonNull(versionIterator);
    }

    @Override
    protected void configureStep(T step) {
        // The parent's configuration runs first; the component tag is then set even when empty,
        // while the component limit is set only when present.
        super.configureStep(step);
        step.setByComponentTag(this.getByComponentTag());
        this.getMaxConcurrentComponents().ifPresent(step::setMaxConcurrentComponents);
    }

    @Override
    protected StepName getStepName()
    {
        // The name comes from the componentProcess node three levels down, not from the outer
        // object; a missing name or several matching nodes fail the parse.
        String prefix = "$.children[?(@.type == 'componentEnvironmentIterator')].children[?(@.type == '"+this.versionIterator+"')]";
        return this.parse(StepName::new,
                this.mustFindString(new JsonKey("name"), new JsonPath(prefix+".children[?(@.type == 'componentProcess')]")));
    }

    protected InventoryStatusName getWithStatus() {
        String prefix = "$.children[?(@.type == 'componentEnvironmentIterator')].children[?(@.type == '"+this.versionIterator+"')]";
        // Reads the required "status" field of the version-iterator node; getTargetInventoryStatus
        // reads the same field.
        return this.parse(InventoryStatusName::new,
                this.mustFindString(new JsonKey("status"), new JsonPath(prefix)));
    }

    protected <R extends RemovalType> R getRemovalType(Function<String, R> ctor) {
        String prefix = "$.children[?(@.type == 'componentEnvironmentIterator')].children[?(@.type == '"+this.versionIterator+"')]";
        // The required selectionType text is parsed with the RemovalType constructor chosen by the
        // caller.
        return this.parse(ctor,
                        this.mustFindString(new JsonKey("selectionType"), new JsonPath(prefix)));
    }

    protected InventoryStatusName getTargetInventoryStatus() {
        String prefix = "$.children[?(@.type == 'componentEnvironmentIterator')].children[?(@.type == '"+this.versionIterator+"')]";
        return this.parse(InventoryStatusName::new,
                this.mustFindString(new JsonKey("status"), new JsonPath(prefix)));
    }

    @Override
    protected Stream<Property> findProperties() {
        // The outer object's properties are ignored for these steps, so this always yields
        // nothing.
        return Stream.empty();
    }

    @Override
    protected Optional<ResourceTagName> getByResourceTag() {
        // Tries tagId, then tagName, then a tag object on the componentEnvironmentIterator child;
        // unlike the base lookup, a string-encoded tag is not parsed here.
        String containerPrefix = "$.children[?(@.type == 'componentEnvironmentIterator')]";
        Optional<String> optionalTag = this.findString(new JsonKey("tagId"), new JsonPath(containerPrefix));
        if (optionalTag.isPresent()) {
            return Optional.of(new ResourceTagName(optionalTag.get()));
        }

        optionalTag = this.findString(new JsonKey("tagName"), new JsonPath(containerPrefix));
        if (optionalTag.isPresent()) {
            return Optional.of(new ResourceTagName(optionalTag.get()));
        }

        Optional<JsonObject> tagObjectOpt = this.findJsonObject(new JsonKey("tag"), new JsonPath(containerPrefix));
        if(tagObjectOpt.isPresent())
        {
            return extractResourceTagNameFromTagObject(tagObjectOpt.get());
        }

        return Optional.empty();
    }
}
