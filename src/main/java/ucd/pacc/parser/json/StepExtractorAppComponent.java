/*
 * Reads the settings of a step that runs one component process. Every lookup goes through two
 * filter paths. The version path selects the child of the step object whose type equals
 * versionIterator. The component path then selects the componentProcess under it. The step name,
 * component name and properties come from the componentProcess; the status and removal type come
 * from the version iterator node.
 */
package ucd.pacc.parser.json;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.json.JsonObject;

import ucd.pacc.model.AppComponentStep;
import ucd.pacc.model.ComponentName;
import ucd.pacc.model.InventoryStatusName;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.Property;
import ucd.pacc.model.RemovalType;
import ucd.pacc.model.StepName;
import ucd.pacc.util.JsonUtil;

/**
 * Helper class for extracting single-component process steps. The step object is a
 * componentEnvironmentIterator whose one child, the version iterator, holds the componentProcess.
 *
 * @param <T> the type of step extracted
 */
abstract class StepExtractorAppComponent<T extends AppComponentStep> extends StepExtractorAppProcess<T> {

    /**
     * The type value of the iterator node under the step object. It is inserted verbatim into
     * filter paths.
     */
    private final String versionIterator;

    /**
     * The last argument sets the type value that both filter paths match on.
     */
    StepExtractorAppComponent(
        ParseSourcePosition position,
        JsonObject object,
        String context,
        JsonUtil jsonUtil,
        String versionIterator) {
        super(position, object, context, jsonUtil);
        this.versionIterator = versionIterator;
        // A null versionIterator fails at construction, before any path is built from it.
        Objects.requireNonNull(versionIterator);
    }

    @Override
    protected StepName getStepName() {
        // The name comes from the componentProcess, not from the step object's own "name".
        return this.parse(StepName::new, this.mustFindString(new JsonKey("name"), this.getComponentProcessPath()));
    }

    protected ComponentName getComponentName() {
        return this.parse(ComponentName::new,
                this.mustFindString(new JsonKey("componentName"), this.getComponentProcessPath()));
    }

    protected InventoryStatusName getTargetInventoryStatus() {
        // Status is read from the version iterator node itself.
        return this.parse(InventoryStatusName::new,
                this.mustFindString(new JsonKey("status"), this.getVersionIteratorPath()));
    }

    /**
     * The caller gives the constructor that turns the text of "selectionType" into its removal
     * type.
     */
    protected <R extends RemovalType> R getRemovalType(Function<String, R> ctor) {
        return this.parse(ctor, this.mustFindString(new JsonKey("selectionType"), this.getVersionIteratorPath()));
    }

    @Override
    protected Stream<Property> findProperties() {
        // The properties sit on the componentProcess. A missing properties object means none.
        Optional<JsonObject> properties = this.findJsonObject(new JsonKey("properties"), this.getComponentProcessPath());
        // Each entry of the properties object becomes one property through extractProperty, in the
        // object's entry order.
        return properties.map(p -> p.entrySet().stream().map(this::extractProperty)).orElse(Stream.empty());
    }

    private JsonPath getVersionIteratorPath() {
        // The type is placed between single quotes as is, so it must be a plain type name with no
        // quote of its own.
        return new JsonPath("$.children[?(@.type == '" + this.versionIterator + "')]");
    }

    private JsonPath getComponentProcessPath() {
        // Extends the version path's text, so with versionIterator configurationDiff the result is
        // $.children[?(@.type == 'configurationDiff')].children[?(@.type == 'componentProcess')].
        return new JsonPath(this.getVersionIteratorPath() + ".children[?(@.type == 'componentProcess')]");
    }
}
