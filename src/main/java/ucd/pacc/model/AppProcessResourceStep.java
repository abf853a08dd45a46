/*
 * Holds the resource-selection settings shared by resource-running steps: an optional resource-tag
 * filter and a run-on-first-online-resource-only flag, both changed through setters after
 * construction.
 */
package ucd.pacc.model;

import java.util.Optional;

/** Base class for application-process steps that run on resources, optionally only those with a
 * given resource tag.
 */
public abstract class AppProcessResourceStep extends AppProcessStep {
	/**
	 * Starts empty, meaning no tag filter; the setter stores the Optional it is given as is.
	 */
	private Optional<ResourceTagName> byResourceTag = Optional.empty();
	/**
	 * Serves the subclasses that implement RunOnFirstOnlineResourceOnlyStep; only they are read
	 * and written with it.
	 */
	private boolean runOnFirstOnlineResourceOnly;

	protected AppProcessResourceStep(ParseSourcePosition position, StepName stepName, ProcessName process) {
		super(position, stepName, process);
	}

	public Optional<ResourceTagName> getByResourceTag() {
		return byResourceTag;
	}

	public void setByResourceTag(Optional<ResourceTagName> byResourceTag) {
		this.byResourceTag = byResourceTag;
	}

	/**
	 * False until setRunOnFirstOnlineResourceOnly is called, because Java starts boolean fields at
	 * false.
	 */
	public boolean isRunOnFirstOnlineResourceOnly() {
		return runOnFirstOnlineResourceOnly;
	}

	public void setRunOnFirstOnlineResourceOnly(boolean runOnFirstOnlineResourceOnly) {
		this.runOnFirstOnlineResourceOnly = runOnFirstOnlineResourceOnly;
	}
}
