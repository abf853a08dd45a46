/*
 * Holds the settings shared by application steps that run across several components. These are an
 * optional component tag that selects the components and a cap on how many run at once. They sit
 * beside the position, step name and process name passed to the superclass.
 */
package ucd.pacc.model;

import java.util.Objects;
import java.util.Optional;

/** Base class for application steps that can be applied to many components.
 */
abstract public class AppMultiComponentStep
extends AppProcessResourceStep
implements MultiComponentStep
{
	protected AppMultiComponentStep(ParseSourcePosition position, StepName stepName, ProcessName processName) {
		super (position, stepName, processName);
	}

	////////////////////////
	//
	// Basic step properties
	//
	////////////////////////

	private ComponentTagName byComponentTag = null;

	public Optional<ComponentTagName> getByComponentTag() {
		return Optional.ofNullable(this.byComponentTag);
	}

	/**
	 * Takes an Optional instead of null: an empty Optional clears the tag, and a null argument
	 * throws NullPointerException.
	 */
	public void setByComponentTag(Optional<ComponentTagName> byComponentTag) {
		Objects.requireNonNull(byComponentTag);
		this.byComponentTag = byComponentTag.orElse(null);
	}

	/**
	 * Defaults to a limit of 100 components at a time until a caller sets another value.
	 */
	private Concurrency maxConcurrentComponents= Concurrency.limited(100);

	public Concurrency getMaxConcurrentComponents() {
		return this.maxConcurrentComponents;
	}

	public void setMaxConcurrentComponents(Concurrency maxConcurrentComponents) {
		Objects.requireNonNull(maxConcurrentComponents);
		this.maxConcurrentComponents = maxConcurrentComponents;
	}

}
