/*
 * Lets a step take properties one at a time and read them back as a list.
 */
package ucd.pacc.model;

import java.util.List;

/** A step that is given properties. */
public interface PropertyContainer {
	void addProperty(Property property);

	List<Property> getProperties();
}
