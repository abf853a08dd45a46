/*
 * Runs JsonPath expressions against javax.json structures and turns the results back into
 * javax.json values. Each query writes the root out as text and parses it with the JsonPath
 * library's own provider. That parsed tree is cached per root in a weak map, and the path is read
 * with exceptions suppressed. Results then go through translate, which passes scalars and
 * JsonValues through unchanged and rebuilds lists, maps and other collections into JsonArray or
 * JsonObject, recursing into nested ones. findUnique first narrows a collection result to its
 * single element, and mustFindUnique turns an empty result into a RuntimeException.
 */
package ucd.pacc.util;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.ParseContext;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.json.spi.JsonProvider;

public class JsonUtil {

	/**
	 * Keyed by the root value using its equals and hashCode, so equal roots share one parsed tree;
	 * an entry may disappear once its key is no longer strongly reachable.
	 */
	private final WeakHashMap<JsonValue, Object> parsedJsonCache = new WeakHashMap<>();

	private final JsonProvider jsonProvider = JsonProvider.provider();
	private final com.jayway.jsonpath.spi.json.JsonProvider jsonPathProvider;
	private final ParseContext jsonPathContext;

	/**
	 * Only typeOf assigns these, and the order of its instanceof checks decides the category, not
	 * the order declared here.
	 */
	private static enum Type {
		NULL, STRING, BOOLEAN, CHARACTER, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE, BIGINTEGER, BIGDECIMAL, JSONVALUE, LIST, MAP, COLLECTION
	};

	public JsonUtil() {
		// With SUPPRESS_EXCEPTIONS, a path that does not match gives a null or empty result
		// instead of throwing. The provider is taken from the same configuration, so cached trees
		// use the types that read expects.
		Configuration conf = Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS);
		jsonPathProvider = conf.jsonProvider();
		jsonPathContext = JsonPath.using(conf);
	}

	public JsonObject readJsonObject(String json) {
		return jsonProvider.createReader(new StringReader(json)).readObject();
	}

	/**
	 * Depending on the path, the result may be a scalar, a JsonValue, a JsonArray or a JsonObject.
	 * The cast to T is unchecked, so a wrong T only fails with a ClassCastException where the
	 * caller uses the value.
	 */
	public <T> T find(JsonStructure root, String path) {
		return translate(read(root, path));
	}

	/**
	 * A Boolean is taken as it is; a String or a non-empty list is parsed, and for a list the
	 * first element's text is used. parseBoolean gives true only for "true" in any case, so "yes"
	 * becomes false. Any other result, such as an empty list, gives null.
	 */
	public <T> T findBoolean(JsonStructure root, String path) {
		Object result = read(root,path);
		Boolean boolResult = null;
		if(result instanceof List && !((List<?>)result).isEmpty()) {
			String value = ((List<?>)result).get(0).toString();
			boolResult = Boolean.parseBoolean(value);
		}else if(result instanceof String) {
			boolResult = Boolean.parseBoolean((String)result);
		}else if(result instanceof Boolean) {
			boolResult = (Boolean)result;
		}
		return translate(boolResult);
	}

	/**
	 * An empty collection or a null match gives Optional.empty. A single-element collection gives
	 * that element. More than one element reaches printErrorAndExit inside getSingleton.
	 */
	public <T> Optional<T> findUnique(JsonStructure root, String path) {
		return Optional.ofNullable(translate(getSingleton(read(root, path))));
	}

	public <T> Optional<T> findUnique(JsonStructure root, String path, Class<T> klass) {
		return findUnique(root, path).flatMap(Util.asInstanceofOptional(klass));
	}

	/**
	 * Throws both when nothing matched and when the path matched a JSON null, since both end up as
	 * an empty Optional.
	 */
	public <T> T mustFindUnique(JsonStructure root, String path) {
		Optional<T> opt = findUnique(root, path);

		if (!opt.isPresent()) {
			throw new RuntimeException("unique path not found: " + path);
		}
		return opt.get();
	}

	private Object read(JsonStructure root, String path) {
		// The tree comes from the cache, but the path string is compiled again on every call.
		return jsonPathContext.parse(getParsedJson(root)).read(path);
	}

	private Object getParsedJson(JsonValue value) {
		// Rejected here because a WeakHashMap would otherwise accept a null key.
		Objects.requireNonNull(value);
		Object parsedJson = parsedJsonCache.get(value);

		// Only the first query on a given root pays for toString and parsing; later queries reuse
		// the cached tree.
		if (parsedJson == null) {
			parsedJson = parse(value);
			parsedJsonCache.put(value, parsedJson);
		}

		return parsedJson;
	}

	private Object parse(JsonValue value) {
		// Going through text converts javax.json types into the JsonPath provider's native maps
		// and lists.
		return jsonPathProvider.parse(value.toString());
	}

	@SuppressWarnings("unchecked")
	private <T> T getSingleton(Object object) {
		// Examples: ["a"] gives "a", [] gives null, ["a","b"] stops in printErrorAndExit, and a
		// non-collection result is returned unchanged.
		if (object instanceof Collection) {
			Collection<?> list = (Collection<?>) object;
			Iterator<?> iterator = list.iterator();

			if (!iterator.hasNext()) {
				return null;
			}

			T result = (T) iterator.next();

			if (iterator.hasNext()) {
				ucd.pacc.util.ErrorHandler.printErrorAndExit("This process has multiple finish steps.\n Currently PAAC doesn't support the scenario.\n Please modify the process in the UI");
			}
			return result;
		} else {
			return (T) object;
		}
	}

	@SuppressWarnings("unchecked")
	private <T, I> T translate(I input) {
		switch (typeOf(input)) {
		case NULL:
		case STRING:
		case BOOLEAN:
		case CHARACTER:
		case BYTE:
		case SHORT:
		case INTEGER:
		case LONG:
		case FLOAT:
		case DOUBLE:
		case BIGINTEGER:
		case BIGDECIMAL:
		case JSONVALUE:
			return (T) input;
		case LIST:
			return (T) translateList((List<?>) input);
		case MAP:
			return (T) translateMap((Map<?, ?>) input);
		case COLLECTION:
			return (T) translateCollection((Collection<?>) input);
		default:
			throw new RuntimeException("unimplemented type: " + input.getClass().getName());
		}
	}

	/**
	 * A JsonArray is itself a List, so it is returned as it is. Other lists are rebuilt element by
	 * element; for example, [1, 'c', null] becomes a JsonArray holding 1, "c" and null.
	 */
	private JsonArray translateList(List<?> input) {
		if (input == null) {
			return null;
		} else if (input instanceof JsonArray) {
			return (JsonArray) input;
		}

		JsonArrayBuilder builder = jsonProvider.createArrayBuilder();

		for (Object val : input) {
			switch (typeOf(val)) {
			case NULL:
				builder.addNull();
				break;
			case STRING:
				builder.add(val.toString());
				break;
			case BOOLEAN:
				builder.add((boolean) val);
				break;
			case CHARACTER:
				builder.add(val.toString());
				break;
			case BYTE:
				builder.add((byte) val);
				break;
			case SHORT:
				builder.add((short) val);
				break;
			case INTEGER:
				builder.add((int) val);
				break;
			case LONG:
				builder.add((long) val);
				break;
			case FLOAT:
				builder.add((float) val);
				break;
			case DOUBLE:
				builder.add((double) val);
				break;
			case BIGINTEGER:
				builder.add((BigInteger) val);
				break;
			case BIGDECIMAL:
				builder.add((BigDecimal) val);
				break;
			case JSONVALUE:
				builder.add((JsonValue) val);
				break;
			case LIST:
				builder.add(translateList((List<?>) val));
				break;
			case MAP:
				builder.add(translateMap((Map<?, ?>) val));
				break;
			case COLLECTION:
				builder.add(translateCollection((Collection<?>) val));
				break;
			default:
				throw new RuntimeException("unimplemented type: " + input.getClass().getName());
			}
		}
		return builder.build();
	}

	private JsonObject translateMap(Map<?, ?> input) {
		if (input == null) {
			return null;
		} else if (input instanceof JsonObject) {
			return (JsonObject) input;
		}

		JsonObjectBuilder builder = jsonProvider.createObjectBuilder();

		input.forEach((keyobj, val) -> {
			// A key that is not a String throws a ClassCastException out of forEach.
			final String key = (String) keyobj;

			switch (typeOf(val)) {
			case NULL:
				builder.addNull(key);
				break;
			case STRING:
				builder.add(key, val.toString());
				break;
			case BOOLEAN:
				builder.add(key, (boolean) val);
				break;
			case CHARACTER:
				builder.add(key, val.toString());
				break;
			case BYTE:
				builder.add(key, (byte) val);
				break;
			case SHORT:
				builder.add(key, (short) val);
				break;
			case INTEGER:
				builder.add(key, (int) val);
				break;
			case LONG:
				builder.add(key, (long) val);
				break;
			case FLOAT:
				builder.add(key, (float) val);
				break;
			case DOUBLE:
				builder.add(key, (double) val);
				break;
			case BIGINTEGER:
				builder.add(key, (BigInteger) val);
				break;
			case BIGDECIMAL:
				builder.add(key, (BigDecimal) val);
				break;
			case JSONVALUE:
				builder.add(key, (JsonValue) val);
				break;
			case LIST:
				builder.add(key, translateList((List<?>) val));
				break;
			case MAP:
				builder.add(key, translateMap((Map<?, ?>) val));
				break;
			case COLLECTION:
				builder.add(key, translateCollection((Collection<?>) val));
				break;
			default:
				throw new RuntimeException("unimplemented type: " + input.getClass().getName());
			}
		});

		return builder.build();
	}

	private JsonArray translateCollection(Collection<?> input) {
		// Copying into a list keeps the collection's iteration order and reuses the list
		// conversion.
		return translateList(new ArrayList<>(input));
	}

	/**
	 * JsonValue is checked before List and Map, so a JsonArray or JsonObject is classed as
	 * JSONVALUE and kept unchanged. A JsonString is not a String and falls under JSONVALUE too.
	 * Any type not covered, such as an arbitrary bean, throws.
	 */
	private Type typeOf(Object obj) {
		if (obj == null) {
			return Type.NULL;
		} else if (obj instanceof String) {
			return Type.STRING;
		} else if (obj instanceof Boolean) {
			return Type.BOOLEAN;
		} else if (obj instanceof Character) {
			return Type.CHARACTER;
		} else if (obj instanceof Byte) {
			return Type.BYTE;
		} else if (obj instanceof Short) {
			return Type.SHORT;
		} else if (obj instanceof Integer) {
			return Type.INTEGER;
		} else if (obj instanceof Long) {
			return Type.LONG;
		} else if (obj instanceof Float) {
			return Type.FLOAT;
		} else if (obj instanceof Double) {
			return Type.DOUBLE;
		} else if (obj instanceof BigInteger) {
			return Type.BIGINTEGER;
		} else if (obj instanceof BigDecimal) {
			return Type.BIGDECIMAL;
		} else if (obj instanceof JsonValue) {
			return Type.JSONVALUE;
		} else if (obj instanceof List) {
			return Type.LIST;
		} else if (obj instanceof Map) {
			return Type.MAP;
		} else if (obj instanceof Collection) {
			return Type.COLLECTION;
		} else {
			throw new RuntimeException("unimplemented type: " + obj.getClass().getName());
		}
	}

}
