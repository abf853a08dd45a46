/*
 * Models the step that runs an operational process for many components. It adds an optional
 * changed-component resource tag selection to AppMultiComponentStep; the selection starts empty.
 * This class declares no flag accessors, so the ones RunOnFirstOnlineResourceOnlyStep requires are
 * inherited.
 */
package ucd.pacc.model;

import java.util.Optional;

/** Data about an application step that runs an operational process of many components,
 * optionally only on resources picked by a changed-component tag.
 */
public class RunOperationalProcessForMultipleComponentsStep extends AppMultiComponentStep implements RunOnFirstOnlineResourceOnlyStep {
	private Optional<ChangedComponentResourceTagSelection> byChangedComponent = Optional.empty();

	public RunOperationalProcessForMultipleComponentsStep(ParseSourcePosition position, StepName stepName, ProcessName process) {
		super(position, stepName, process);
	}

	public Optional<ChangedComponentResourceTagSelection> getByChangedComponent() {
		return byChangedComponent;
	}

	/**
	 * Stores the Optional as passed; Optional.empty() means no changed-component selection.
	 */
	public void setByChangedComponent(Optional<ChangedComponentResourceTagSelection> byChangedComponent) {
		this.byChangedComponent = byChangedComponent;
	}

	@Override
	public String getPacStepKeyword() {
		return "run-operational-process-for-multiple-components";
	}
}
