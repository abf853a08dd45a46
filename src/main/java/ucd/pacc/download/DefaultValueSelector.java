/*
 * Marks select-property values as selected when they belong to a fixed set of default values
 * chosen at construction.
 */
package ucd.pacc.download;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ucd.pacc.model.SelectPropertyValue;

class DefaultValueSelector {

    private final Set<SelectPropertyValue> defaultValues;
    /**
     * An empty Optional yields an empty set, so selectIfDefault then clears the flag on every
     * value.
     */
    DefaultValueSelector(Optional<SelectPropertyValue> defaultValue) {
        Objects.requireNonNull(defaultValue);
        this.defaultValues = defaultValue.map(Collections::singleton).orElse(Collections.emptySet());
    }

    DefaultValueSelector(Collection<SelectPropertyValue> defaultValues) {
        Objects.requireNonNull(defaultValues);
        this.defaultValues = Collections.unmodifiableSet(new HashSet<>(defaultValues));
        // Null elements are rejected here, after copying, with a NullPointerException.
        this.defaultValues.forEach(Objects::requireNonNull);
    }

    /**
     * Overwrites the flag in place, so a flag that was true becomes false for a non-default value,
     * and returns the same object.
     */
    public SelectPropertyValueWithSelectedFlag selectIfDefault(SelectPropertyValueWithSelectedFlag value) {
        value.setSelected(defaultValues.contains(value.getValue()));
        return value;
    }
}
