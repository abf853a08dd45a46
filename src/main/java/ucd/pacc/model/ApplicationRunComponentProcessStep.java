/*
 * Runs one component's process from an application process and adds an optional changed-component
 * resource selection to the resource-step settings. It also joins the
 * run-on-first-online-resource-only option through RunOnFirstOnlineResourceOnlyStep.
 */
package ucd.pacc.model;

import java.util.Optional;

/** Data about an application step that runs a component process, optionally only on resources
 * picked by a list of changed components.
 */
public class ApplicationRunComponentProcessStep extends AppComponentStep implements RunOnFirstOnlineResourceOnlyStep {
	/**
	 * Empty until set, meaning resources are not chosen by changed component; the setter stores
	 * the given Optional as is.
	 */
	private Optional<ChangedComponentResourceListSelection> byChangedComponent = Optional.empty();

	public ApplicationRunComponentProcessStep(ParseSourcePosition position, StepName stepName, ComponentName component, ProcessName process) {
		super(position, stepName, component, process);
	}

	public Optional<ChangedComponentResourceListSelection> getByChangedComponent() {
		return byChangedComponent;
	}

	public void setByChangedComponent(Optional<ChangedComponentResourceListSelection> byChangedComponent) {
		this.byChangedComponent = byChangedComponent;
	}

	@Override
	public String getPacStepKeyword() {
		return "application-run-component-process";
	}
}
