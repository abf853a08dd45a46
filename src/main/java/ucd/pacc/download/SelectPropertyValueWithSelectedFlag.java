/*
 * Pairs one select-property value with a mutable "selected" flag, which starts false. The label is
 * read straight from the wrapped value, so the pair adds only the flag.
 */
package ucd.pacc.download;

import java.util.Optional;

import ucd.pacc.model.PropertyLabel;
import ucd.pacc.model.SelectPropertyValue;

/**
 * A select-property value paired with whether it is selected as a default, for writing the
 * user's allowedValues list.
 */
public class SelectPropertyValueWithSelectedFlag {
    private final SelectPropertyValue value;
    private boolean selected;

    public SelectPropertyValueWithSelectedFlag(SelectPropertyValue value) {
        this.value = value;
    }

    public SelectPropertyValue getValue() {
        return value;
    }

    public Optional<PropertyLabel> getLabel() {
        return value.getLabel();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
