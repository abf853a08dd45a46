/*
 * Collects the settings that every process-running application step shares, together with the
 * properties passed to that process. The process name is fixed at construction. Everything else
 * starts at a default (flags off, no precondition script, unlimited concurrency, no properties)
 * and is changed afterwards through setters or addProperty.
 */
package ucd.pacc.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** Base class for application-process steps that run a process: the settings they all share and
 * the properties given to that process.
 */
public abstract class AppProcessStep extends ActionGroupStep implements PropertyContainer {
	private final ProcessName process;
	/**
	 * Both flags start at false because they are boolean fields that are never given a value here.
	 */
	private boolean failFast;
	private boolean ignoreChildWarnings;
	/**
	 * Empty means there is no precondition script; the setter keeps whatever Optional it receives.
	 */
	private Optional<PreconditionScript> preconditionScript = Optional.empty();
	/**
	 * Unlimited until set, as when the user's file leaves it out.
	 */
	private Concurrency maxConcurrentProcesses = Concurrency.unlimited();
	private final List<Property> properties = new ArrayList<>();

	protected AppProcessStep(ParseSourcePosition position, StepName stepName, ProcessName process) {
		super(position, stepName);
		this.process = process;
	}

	public ProcessName getProcess() {
		return process;
	}

	public boolean isFailFast() {
		return failFast;
	}

	public void setFailFast(boolean failFast) {
		this.failFast = failFast;
	}

	public boolean isIgnoreChildWarnings() {
		return ignoreChildWarnings;
	}

	public void setIgnoreChildWarnings(boolean ignoreChildWarnings) {
		this.ignoreChildWarnings = ignoreChildWarnings;
	}

	public Optional<PreconditionScript> getPreconditionScript() {
		return preconditionScript;
	}

	public void setPreconditionScript(Optional<PreconditionScript> preconditionScript) {
		this.preconditionScript = preconditionScript;
	}

	public Concurrency getMaxConcurrentProcesses() {
		return maxConcurrentProcesses;
	}

	public void setMaxConcurrentProcesses(Concurrency maxConcurrentProcesses) {
		this.maxConcurrentProcesses = maxConcurrentProcesses;
	}

	@Override
	public void addProperty(Property property) {
		// Properties keep insertion order, and names are not merged, so one name added twice
		// appears twice.
		properties.add(property);
	}

	@Override
	public List<Property> getProperties() {
		// A live read-only view: later addProperty calls show through it, but callers cannot
		// change the list.
		return Collections.unmodifiableList(properties);
	}

	/**
	 * Starts the generated names of this step's nodes in the server's JSON. Nothing reads it
	 * back, so the PAC keyword serves.
	 */
	public String getJsonNamePrefix() {
		return getPacStepKeyword();
	}
}
