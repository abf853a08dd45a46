/*
 * Adds to action-group steps the process they run and an ordered list of properties. The process
 * is fixed at construction.
 */
package ucd.pacc.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Base of the action-group steps that run a named process and give it properties. */
public abstract class AbstractRunProcessStep extends ActionGroupStep implements PropertyContainer {
	private final ProcessName process;
	private final List<Property> properties = new ArrayList<>();

	protected AbstractRunProcessStep(ParseSourcePosition position, StepName name, ProcessName process) {
		super(position, name);
		this.process = Objects.requireNonNull(process);
	}

	public ProcessName getProcess() {
		return process;
	}

	@Override
	public void addProperty(Property property) {
		// Null properties are rejected; duplicates and order are kept.
		properties.add(Objects.requireNonNull(property));
	}

	@Override
	public List<Property> getProperties() {
		// A read-only view that shows properties added later.
		return Collections.unmodifiableList(properties);
	}
}
