/*
 * Pairs a definition type and a name, both fixed at construction, with optional type-specific
 * options set later; the JSON keyword comes straight from the type.
 */
package ucd.pacc.model;

import java.util.Optional;

/** A property definition: its type, its name and the options of that type.
 */
public class PropertyDefinition {
	private final PropertyDefinitionType type;
	private final PropertyName name;
	/**
	 * Empty until set, meaning no options were given; the setter stores the Optional as is.
	 */
	private Optional<PropertyDefinitionOptions> options = Optional.empty();

	public PropertyDefinition(PropertyDefinitionType type, PropertyName name) {
		this.type = type;
		this.name = name;
	}

	public PropertyDefinitionType getType() {
		return type;
	}

	public PropertyName getName() {
		return name;
	}

	/** The server's "type" value of this definition. */
	public String getJsonKeyword() {
		// For example, a MULTI_SELECT definition yields MULTI_SELECT and a TEXT_AREA definition
		// yields TEXT_AREA.
		return type.getJsonKeyword();
	}

	public Optional<PropertyDefinitionOptions> getOptions() {
		return options;
	}

	public void setOptions(Optional<PropertyDefinitionOptions> options) {
		this.options = options;
	}
}
