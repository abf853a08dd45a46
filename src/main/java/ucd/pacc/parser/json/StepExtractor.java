/*
 * Turns one step's JSON object into a typed Step: a subclass builds the step in extract() and
 * calls the lookup helpers here for names, flags, concurrency limits, tags and properties. Path
 * lookups go through JsonUtil with a JsonPath built from BASE and a JsonKey, and analyzeFindings
 * narrows each raw result to one value of the wanted type. It yields empty when nothing matches
 * and rejects several matches. Several settings are read first from a named entry in the
 * properties list and then from a top-level field. Text values become model types through
 * createParser, which attaches this extractor's source position, while lookup failures become
 * ParseExceptionCarrierException wrapping a SyntaxException with no position.
 */
package ucd.pacc.parser.json;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import ucd.pacc.main.ServerDataGetter;
import ucd.pacc.model.ComponentTagName;
import ucd.pacc.model.Concurrency;
import ucd.pacc.model.ParseSourcePosition;
import ucd.pacc.model.PreconditionScript;
import ucd.pacc.model.Property;
import ucd.pacc.model.PropertyExpression;
import ucd.pacc.model.PropertyName;
import ucd.pacc.model.ResourceTagName;
import ucd.pacc.model.Step;
import ucd.pacc.model.StepName;
import ucd.pacc.parser.SyntaxException;
import ucd.pacc.util.JsonUtil;
import ucd.pacc.util.ParseExceptionCarrierException;
import ucd.pacc.util.StringParser;
import ucd.pacc.util.Util;

/**
 * Base class for step extractors. Provides basic lookup services as well as some common
 * behavior.
 *
 * @param <T> the type of step extracted
 */
abstract class StepExtractor<T extends Step> {

    /**
     * Keys must look like identifiers: a letter or underscore, then letters, digits or
     * underscores. So "value" passes and "1st" or "a.b" are rejected, which keeps an appended key
     * from adding path syntax.
     */
    static final Pattern KEY_PATTERN = Pattern.compile("[_a-zA-Z][_a-zA-Z0-9]*");
    /**
     * A path is "$" alone, or "$" followed by "." and anything, but it may not end in a dot: "$",
     * "$.a" and "$.properties[?(@.name == 'x')]" pass, while "$." and "a.b" do not.
     */
    static final Pattern PATH_PATTERN = Pattern.compile("\\$(\\..*)?(?<!\\.)");
    /**
     * Root path; appending key "name" gives "$.name", a field of the step object itself.
     */
    static final JsonPath BASE = new JsonPath("$");
    
    // ------------------------------------------
    // ------------------------------------------
    // inner classes

    protected static final class JsonKey {
        final String key;
        JsonKey(final String key) {
            this.key = key;
            // Null is rejected before the pattern check, so a null key fails with
            // NullPointerException rather than inside the matcher.
            Objects.requireNonNull(key);
            if (!KEY_PATTERN.matcher(key).matches()) {
                throw new IllegalArgumentException("bad key: "+key);
            }
        }
        @Override
        public String toString() {
            return this.key;
        }
    }
    
    /**
     * Every instance, including those made by append, passes PATH_PATTERN in the constructor.
     */
    protected static final class JsonPath {
        final String path;
        JsonPath(final String path) {
            this.path = path;
            Objects.requireNonNull(path);
            if (!PATH_PATTERN.matcher(path).matches()) {
                throw new IllegalArgumentException("bad path: "+path);
            }
        }
        /**
         * Adds ".key", so the result still matches PATH_PATTERN; "$.componentTag" plus key "name"
         * gives "$.componentTag.name".
         */
        JsonPath append(JsonKey key) {
            return new JsonPath(this.path + "." + key.key);
        }
        @Override
        public String toString() {
            return this.path;
        }
    }

    /**
     * Handed to every createParser call so parsed model values carry where the step starts; lookup
     * errors from createSyntaxExceptionCarrier do not use it.
     */
    protected final ParseSourcePosition position;
    protected final JsonObject object;
    /**
     * Appears only in error messages, e.g. "missing field 'lockName' in acquire lock step".
     */
    protected final String context;
    protected final JsonUtil jsonUtil;

    // ========================================
    // ========================================
    // constructors and straightforward methods

    /**
     * Instantiates from the position where the step starts, the json object representing the step,
     * a token describing where we are (for error messages only), the json util
     */
    protected StepExtractor(
        ParseSourcePosition position,
        JsonObject object,
        String context,
        JsonUtil jsonUtil) {

        // Each argument is stored and then checked; any null aborts construction with
        // NullPointerException.
        this.position = position;
        Objects.requireNonNull(position);

        this.object = object;
        Objects.requireNonNull(object);
        
        this.context = context;
        Objects.requireNonNull(context);
        
        this.jsonUtil = jsonUtil;
        Objects.requireNonNull(jsonUtil);
    }

    /**
     * Gets the step.
     * @return step
     */
    public abstract T extract();

    // ========================================
    // ========================================
    // ========================================
    // setup and common configuration
    
    protected StepName getStepName()
    {
        // Subclasses whose name lives deeper in the JSON override this; the default reads the
        // "name" field through getAnchor.
        return getAnchor();
    }
    

    /**
     * Gets the step name
     * @return name
     */
    protected StepName getAnchor()
    {
        // mustGetString searches the whole object, so a nested "name" is used when the top level
        // has none; a missing or empty name throws a syntax error carrier.
        return parse(StepName::new, mustGetString("name"));
    }

    // ========================================
    // ========================================
    // ========================================
    // lookup

    protected Optional<String> findString(JsonKey key, JsonPath path) {
        return this.findInstanceOfType(key, path, String.class);
    }

    protected Optional<Boolean> findBoolean(JsonKey key, JsonPath path) {
        return this.findInstanceOfType(key, path, Boolean.class);
    }

    /**
     * The lookup goes through JsonUtil.findBoolean instead of find, but the result still passes
     * through analyzeFindings and must end up a Boolean.
     */
    protected Optional<Boolean> findLenientBoolean(JsonKey key, JsonPath path) {
        return this.findLenientInstanceOfType(key, path, Boolean.class);
    }

    protected Optional<JsonObject> findJsonObject(JsonKey key, JsonPath path) {
        return this.findInstanceOfType(key, path, JsonObject.class);
    }

    protected Optional<JsonObject> findJsonObjectNode(JsonPath path) {
        // Looks up the path itself rather than a key under it; "NONE" is used only as the field
        // label in error messages from analyzeFindings.
        var v = this.jsonUtil.find(this.object, path.path);
        return this.analyzeFindings(v, "NONE", JsonObject.class);
    }

    protected JsonObject mustFindJsonObjectNode(JsonPath path) {
        // An absent node, including a matched JSON null, becomes a syntax error naming the path.
        return this.findJsonObjectNode(path).orElseThrow(() -> this.createSyntaxExceptionCarrier(
                        "cannot find path '" + path + "' in " + this.context));
    }

    protected <U> Optional<U> findInstanceOfType(JsonKey key, JsonPath path, Class<U> targetType) {
        // Key "status" under path "$.x" is looked up as "$.x.status".
        var v = this.jsonUtil.find(this.object, path.append(key).path);
        return this.analyzeFindings(v, key.key, targetType);
    }

    protected <U> Optional<U> findLenientInstanceOfType(JsonKey key, JsonPath path, Class<U> targetType) {
        var v = this.jsonUtil.findBoolean(this.object, path.append(key).path);
        return this.analyzeFindings(v, key.key, targetType);
    }

    protected String mustFindString(JsonKey key, JsonPath path) {
        return this.mustFindInstanceOfType(key, path, String.class);
    }

    protected JsonObject mustFindJsonObject(JsonKey key, JsonPath path) {
        return this.mustFindInstanceOfType(key, path, JsonObject.class);
    }

    private <U> U mustFindInstanceOfType(JsonKey key, JsonPath path, Class<U> targetType) {
        // Absence, including a null value, becomes a 'missing field' syntax error; a wrong type or
        // several matches already fail inside analyzeFindings.
        return this.findInstanceOfType(key, path, targetType).orElseThrow(
                () -> this.createSyntaxExceptionCarrier("missing field '" + key + "' in " + this.context));
    }

    // we do a bunch of type-based cheating here, e.g., casting to objects with assumptions
    // that just happen to be true
    private <U> Optional<U> analyzeFindings(Object v, String key, Class<U> targetType) {
        // An array result is treated as the list of matches: zero matches is absent, more than one
        // is a syntax error, and exactly one is unwrapped and converted below.
        if (v instanceof JsonArray) {
            var array = (JsonArray) v;
            var n = array.size();
            if (n == 0) {
                return Optional.empty();
            }
            if (n != 1) {
                throw this.createSyntaxExceptionCarrier(
                        "non-unique field '" + key + "' in " + this.context);
            }
            var match = array.get(0);
            // A Java null element or JSON null counts as absent, so a matched "failFast": null
            // behaves like a missing field.
            if (match == null || match == JsonValue.NULL) {
                return Optional.empty();
            }
            if (targetType.isInstance(match)) {
                return Optional.of(targetType.cast(match));
            }
            // A JsonString unwraps to its Java text when String is wanted, so a single match "x"
            // becomes Optional.of("x").
            if (match instanceof JsonString && targetType == String.class) {
                var text = ((JsonString) match).getString();
                if (text == null) {
                    return Optional.empty();
                }
                return Optional.of(targetType.cast(text));
            }
            // The JSON literals true and false are compared by identity and become Boolean values
            // when Boolean is wanted.
            if (match == JsonValue.TRUE && (targetType == Boolean.class || targetType == boolean.class)) {
                return Optional.of(targetType.cast(true));
            }
            if (match == JsonValue.FALSE && (targetType == Boolean.class || targetType == boolean.class)) {
                return Optional.of(targetType.cast(false));
            }
            // Any other single match, such as a number when String is wanted, ends here with a
            // plain RuntimeException rather than a syntax error carrier.
            throw new RuntimeException(String.format("unhandled type conversion: target=%s actual=%s",
                    targetType.getName(), match.getClass().getName()));
        }
        // A non-array result is used directly if it already has the wanted type; null means
        // absent, and any other value is an 'invalid value' syntax error.
        if (targetType.isInstance(v)) {
            return Optional.of(targetType.cast(v));
        }
        if (v == null) {
            return Optional.empty();
        }
        throw this.createSyntaxExceptionCarrier("invalid value in field '" + key + "' in " + this.context);
    }

    protected String mustGetString(String key) {
        // Uses the recursive search, not a JsonPath, so the first key of that name found anywhere
        // in the object counts.
        var v = StepExtractor.findDataRecursivelyInJson(this.object, key);
        var str = this.mustGet(v.map(JsonString::getString), key);
        // A present but empty string is rejected separately from a missing one, giving 'blank
        // field' instead of 'missing field'.
        if (str.isEmpty()) {
            throw this.createSyntaxExceptionCarrier("blank field '" + key + "' in " + this.context);
        }
        return str;
    }

    protected <U> U mustGet(Optional<U> v, String key) {
        return v.orElseThrow(() -> this.createSyntaxExceptionCarrier(
                        "missing field '" + key + "' in " + this.context));
    }

    // ========================================
    // ========================================
    // ========================================
    // helpers

    protected ParseExceptionCarrierException createSyntaxExceptionCarrier(String message) {
        // in this case, the position is unknown
        return new ParseExceptionCarrierException(
                new SyntaxException(Optional.empty(), message));
    }

    /**
     * Depth-first search for keyString. An object's own key wins over anything nested; otherwise
     * members are searched in keySet order and array elements in index order, and the first hit is
     * returned. For {"a":{"name":"x"},"name":"y"} the result is "y", and scalars yield empty.
     */
    public static Optional<JsonString> findDataRecursivelyInJson(JsonValue jsonValue, String keyString) {
        if (jsonValue == null || jsonValue.getValueType() == null) {
            return Optional.empty();
        }

        switch (jsonValue.getValueType()) {
            case OBJECT:
                JsonObject obj = (JsonObject) jsonValue;
                if (obj.containsKey(keyString)) {
                    return Optional.of(obj.getJsonString(keyString));
                } else {
                    for (String key : obj.keySet()) {
                        var result = findDataRecursivelyInJson(obj.get(key), keyString);
                        if (result.isPresent()) {
                            return result;
                        }
                    }
                }
                break;
            case ARRAY:
                JsonArray array = (JsonArray) jsonValue;
                for (JsonValue val : array) {
                    var result = findDataRecursivelyInJson(val, keyString);
                    if (result.isPresent()) {
                        return result;
                    }
                }
                break;
        }
        return Optional.empty();
    }

    protected Stream<Property> findProperties() {
        // A missing "properties" member yields no properties; each member's value must be a
        // string, as extractProperty requires.
        JsonObject j = this.object.getJsonObject("properties");
        if (j == null) {
            return Stream.empty();
        }
        return j.entrySet().stream().map(this::extractProperty);
    }

    /**
     * Gets the object post processing script reference, if set. If the provided script is a string, the string is used as the reference. If it is an object, the <code>id</code> field is used.
     * @return the value indicated above, possibly the empty string
     */
    protected String findPostProcessingScriptName() {
        // An absent value, JSON null, and array, boolean or number values all give "", so callers
        // test for the empty string instead of an Optional.
        JsonValue v = this.object.get("postProcessingScript");
        if (v == null || v == JsonValue.NULL) {
            return "";
        }
        switch (v.getValueType()) {
            default:
            case ARRAY:
            case TRUE:
            case FALSE:
            case NUMBER:
                return "";
            case STRING:
                return ((JsonString) v).getString();
            case OBJECT:
                JsonObject jo = (JsonObject)v;
                // A missing or non-string "id" falls back to "", so {"id":"abc"} gives "abc" and
                // {} gives "".
                String id = jo.getString("id", "");
                if (!id.isEmpty())
                {
                    return id;
                }
                return "";
        }
    }

    /**
     * Gets <code>failFast</code>, if present
     *
     * @return fail fast io
     */
    protected Optional<Boolean> getFailFast() {
        // Reads "value" from the properties entry named failFast, i.e. "$.properties[?(@.name ==
        // 'failFast')].value", through the lenient boolean lookup.
        var fromProperties = this.findLenientBoolean(new JsonKey("value"), new JsonPath(
                "$.properties[?(@.name == 'failFast')]"));
        if (fromProperties.isPresent()) {
            return fromProperties;
        }
        // fall back to the top-level field
        return this.findBoolean(new JsonKey("failFast"), BASE);
    }

    /**
     * Gets <code>isIgnoreChildWarnings</code>, if present
     *
     * @return ignore child warnings io
     */
    protected Optional<Boolean> getIgnoreChildWarnings() {
        // Same two-stage lookup as getFailFast, keyed on isIgnoreChildWarnings in both places.
        var fromProperties = this.findLenientBoolean(new JsonKey("value"), new JsonPath(
                "$.properties[?(@.name == 'isIgnoreChildWarnings')]"));
        if (fromProperties.isPresent()) {
            return fromProperties;
        }
        // fall back to the top-level field
        return this.findBoolean(new JsonKey("isIgnoreChildWarnings"), BASE);
    }

    /**
     * Gets <code>runOnlyOnFirst</code>, if present
     *
     * @return runOnlyOnFirst io
     */
    protected Optional<Boolean> getRunOnFirstOnlineResourceOnly() {
        // Same two-stage lookup, keyed on runOnlyOnFirst both in the properties entry and at the
        // top level.
        var fromProperties = this.findLenientBoolean(new JsonKey("value"), new JsonPath(
                "$.properties[?(@.name == 'runOnlyOnFirst')]"));
        if (fromProperties.isPresent()) {
            return fromProperties;
        }
        // fall back to the top-level field
        return this.findBoolean(new JsonKey("runOnlyOnFirst"), BASE);
    }

    /**
     * Gets the precondition script
     * @return precondition script
     */
    protected Optional<PreconditionScript> getPreconditionScript() {
        // Values that fail Util.isNotEmpty are treated as absent; the rest are parsed into a
        // PreconditionScript at this step's position.
        return this.findString(new JsonKey("preconditionScript"), BASE).filter(Util::isNotEmpty).map(this.createParser(PreconditionScript::new));
    }

    /**
     * Gets maximum concurrent processes
     * @return maximum concurrent
     */
    protected Optional<Concurrency> getMaxConcurrentProcesses() {
        // The properties entry named maxIteration is tried first; its value text goes to
        // Concurrency.createFromJsonString through createParser.
        var concurrency = this.findString(new JsonKey("value"), new JsonPath(
                "$.properties[?(@.name == 'maxIteration')]")).map(this.createParser(Concurrency::createFromJsonString));
        if (!concurrency.isPresent()) {
            // fall back to the top-level field
            concurrency = this.findString(new JsonKey("maxIteration"), BASE).map(Concurrency::createFromJsonString);
        }
        return concurrency;
    }

    /**
     * Gets maximum concurrent components
     * @return maximum concurrent
     */
    protected Optional<Concurrency> getMaxConcurrentComponents() {
        // Mirrors getMaxConcurrentProcesses, with maxCompIteration as the property name and
        // top-level field.
        var concurrency = this.findString(new JsonKey("value"), new JsonPath(
                "$.properties[?(@.name == 'maxCompIteration')]")).map(
                this.createParser(Concurrency::createFromJsonString));
        if (!concurrency.isPresent()) {
            // fall back to the top-level field
            concurrency = this.findString(new JsonKey("maxCompIteration"), BASE).map(Concurrency::createFromJsonString);
        }
        return concurrency;
    }

    /**
     * Gets name of the component tag.
     * @return component tag
     */
    protected Optional<ComponentTagName> getByComponentTag() {
        // A componentTagId that passes Util.isNotEmpty is used as is; otherwise the "name" under
        // componentTag is resolved to an id through the server.
        Optional<ComponentTagName> componentTagName = this.findString(new JsonKey("componentTagId"), BASE).filter(Util::isNotEmpty).map(this.createParser(ComponentTagName::new));
        if (!componentTagName.isPresent()) {
            // look the tag id up on the server by the tag name
            Optional<String> tagNameOpt = this.findString(new JsonKey("name"), new JsonPath(
                    "$.componentTag"));
            Optional<ComponentTagName> componentTagIdFromServer = getComponentTagNameFromServer(tagNameOpt);
            if (componentTagIdFromServer != null && componentTagIdFromServer.isPresent()) return componentTagIdFromServer;
        }
        // When the id was absent and the server lookup found nothing, componentTagName is still
        // empty here, so empty is returned.
        return componentTagName;
    }

    private static Optional<ComponentTagName> getComponentTagNameFromServer(Optional<String> tagNameOpt) {

        // the first tag whose name matches (ignoring case) is used
        if (tagNameOpt.isPresent()) {
            // The server is contacted only when a tag name was found in the step.
            ServerDataGetter serverDataGetter = ServerDataGetter.getDataGetter();
            try {
                JsonArray tagInfo = getTagInfoFromServer(serverDataGetter);
                for (JsonValue t : tagInfo) {
                    JsonObject tag = (JsonObject) t;
                    // Each entry of the tag list is cast to JsonObject and compared by its "name";
                    // the returned value is built from the matching entry's "id", not its name.
                    if (tag.getString("name").equalsIgnoreCase(tagNameOpt.get())) {
                        return Optional.of(new ComponentTagName(tag.getString("id")));
                    }
                }
            } catch (ServerDataGetter.MissingDataException e) {
                // A failed fetch is reported on standard output and yields empty rather than
                // failing the parse.
                System.out.println("[WARNING] Unable to retrieve component tag information from server");
                e.printStackTrace();
            }
        }
        return Optional.empty();
    }

    /**
     * Component tag list kept in a static field, so it is shared by all extractors and fetched
     * from the server on first use.
     */
    private static JsonArray componentTags;
    private static JsonArray getTagInfoFromServer(ServerDataGetter serverDataGetter) throws ServerDataGetter.MissingDataException {

        // If getDataFromServer throws, the field stays null, so a later call tries the server
        // again.
        if (componentTags == null) {
            String tags = serverDataGetter.getDataFromServer("/cli/tags?objectType=Component");
            StringReader sr = new StringReader(tags);
            JsonReader reader = Json.createReader(sr);
            componentTags = reader.readArray();
        }
        return componentTags;
    }

    /**
     * Gets name of the resource tag.
     * @return resource tag
     */
    protected Optional<ResourceTagName> getByResourceTag() {

        // Lookup order is tagId, tagName, a tag object, then a tag string holding JSON; the first
        // present one decides the result.
        Optional<String> optionalTag = this.findString(new JsonKey("tagId"), BASE);
        if (optionalTag.isPresent()) {
            return Optional.of(new ResourceTagName(optionalTag.get()));
        }
        
        optionalTag = this.findString(new JsonKey("tagName"), BASE);
        if (optionalTag.isPresent()) {
            return Optional.of(new ResourceTagName(optionalTag.get()));
        }
        
        Optional<JsonObject> optionalTagObject = this.findJsonObject(new JsonKey("tag"), BASE);
        if (optionalTagObject.isPresent()) {
            // A tag object found here decides the result, even when it is not a Resource tag and
            // so yields empty.
            return extractResourceTagNameFromTagObject(optionalTagObject.get());
        }

        // NOTE: this needs to be last or other cases will be skipped if this is found but fails to parse
        optionalTag = this.findString(new JsonKey("tag"), BASE);
        if (optionalTag.isPresent()) {
            // The string is parsed as a JSON object and then checked like an inline tag object;
            // try-with-resources closes the reader.
            StringReader sr = new StringReader(optionalTag.get());
            try (JsonReader reader = Json.createReader(sr)) {
                JsonObject tagJson = reader.readObject();
                return extractResourceTagNameFromTagObject(tagJson);
            }
        }

        return Optional.empty();
    }


    protected static Optional<ResourceTagName> extractResourceTagNameFromTagObject(JsonObject tagJson) {
        // Only tag objects whose objectType is exactly "Resource" count; a missing, empty or other
        // type such as "Component" gives empty.
        String objectType = tagJson.getString("objectType", null);
        if (objectType == null || objectType.isEmpty()) {
            return Optional.empty();
        }

        if(!"Resource".equals(objectType))
        {
            return Optional.empty();
        }

        // The tag's "name", not its id, becomes the ResourceTagName.
        return Optional.of(new ResourceTagName(tagJson.getString("name")));
    }

    protected Property extractProperty(Map.Entry<String,JsonValue> entry) {
        var rawKey = entry.getKey();
        var rawValue = entry.getValue();
        // Only string values are accepted: "x": "abc" becomes a property named x with expression
        // abc, while a number or object value throws a syntax error carrier.
        if (rawValue instanceof JsonString) {
            var jsonRawValue = (JsonString) rawValue;
            return new Property(parse(PropertyName::new, rawKey),
                    parse(PropertyExpression::new, jsonRawValue.getString()));
        }
        throw this.createSyntaxExceptionCarrier(
                "bad property value for '" + rawKey + "' in " + this.context);
    }

    protected <U> U parse(Function<String, U> ctor, String v) {
        // Applies the function from createParser once to v.
        return this.createParser(ctor).apply(v);
    }

    protected <U> Function<String, U> createParser(Function<String, U> ctor) {
        // The returned function fits Optional.map; each call hands this.position, the constructor
        // and the text to StringParser.parseWithExceptionCarrier.
        return v -> StringParser.parseWithExceptionCarrier(this.position, ctor, v);
    }

    protected void checkIsJsonString(String key, JsonValue v) {
        // Returns quietly only for a JSON string; null, JSON null and every other type raise an
        // 'unparseable value' error naming key.
        if (v != null && v.getValueType() == JsonValue.ValueType.STRING) {
            return;
        }
        throw this.createSyntaxExceptionCarrier(
                "unparseable value in field '" + key + "' in " + this.context);
    }

    protected Stream<String> splitOnCommas(String s) {
        // String.split drops trailing empty pieces, and the filter keeps only items that pass
        // Util.isNotEmpty; "a,,b," splits into "a", "", "b".
        return Arrays.stream(s.split(",")).filter(Util::isNotEmpty);
    }
}
