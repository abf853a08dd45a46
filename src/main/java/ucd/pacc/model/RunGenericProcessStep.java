/*
 * Adds an optional resource path and an ignore-child-warnings flag to the process step held by
 * AbstractRunProcessStep. The path starts empty and the flag starts false.
 */
package ucd.pacc.model;

import java.util.Objects;
import java.util.Optional;

/** Data about a run-generic-process step. */
public class RunGenericProcessStep extends AbstractRunProcessStep {
	private Optional<ResourcePath> resourcePath = Optional.empty();
	private boolean ignoreChildWarnings;

	public RunGenericProcessStep(ParseSourcePosition position, StepName name, ProcessName process) {
		super(position, name, process);
	}

	public Optional<ResourcePath> getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(Optional<ResourcePath> resourcePath) {
		// A null Optional is rejected with NullPointerException; pass Optional.empty() to clear
		// the path.
		this.resourcePath = Objects.requireNonNull(resourcePath);
	}

	public boolean isIgnoreChildWarnings() {
		return ignoreChildWarnings;
	}

	public void setIgnoreChildWarnings(boolean ignoreChildWarnings) {
		this.ignoreChildWarnings = ignoreChildWarnings;
	}

	@Override
	public String getPacStepKeyword() {
		return "run-generic-process";
	}
}
