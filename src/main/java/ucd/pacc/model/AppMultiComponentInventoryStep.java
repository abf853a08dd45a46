/*
 * Adds a target inventory status, fixed at construction, to the multi-component step and answers
 * both InventoryStep questions: which status is targeted, and that no single component name is
 * carried.
 */
package ucd.pacc.model;

/** Base class for multi-component steps that choose versions by inventory status.
 */
public abstract class AppMultiComponentInventoryStep extends AppMultiComponentStep implements InventoryStep {
	private final InventoryStatusName targetInventoryStatus;

	protected AppMultiComponentInventoryStep(ParseSourcePosition position, StepName stepName, ProcessName process, InventoryStatusName targetInventoryStatus) {
		super(position, stepName, process);
		// Subclasses pass the status up; with no setter, it stays as built.
		this.targetInventoryStatus = targetInventoryStatus;
	}

	@Override
	public InventoryStatusName getTargetInventoryStatus() {
		return targetInventoryStatus;
	}

	/**
	 * False: these steps run over many components, so there is no one component to name.
	 */
	@Override
	public boolean isComponentRequired() {
		return false;
	}
}
