/*
 * Adds to the common options an optional default held as an Instant, so the default is a point in
 * time that carries no time zone.
 */
package ucd.pacc.model;

import java.time.Instant;
import java.util.Optional;

/** Options of a date-time property definition.
 */
public class DateTimePropertyDefinitionOptions extends PropertyDefinitionOptions {
	private Optional<Instant> defaultValue = Optional.empty();

	public Optional<Instant> getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Optional<Instant> defaultValue) {
		this.defaultValue = defaultValue;
	}
}
