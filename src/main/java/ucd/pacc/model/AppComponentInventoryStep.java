/*
 * Adds a target inventory status to the single-component step, fixing it at construction and
 * exposing it through InventoryStep; subclasses supply the keywords.
 */
package ucd.pacc.model;

/** Base class for single-component steps that choose versions by inventory status.
 */
public abstract class AppComponentInventoryStep extends AppComponentStep implements InventoryStep {
	private final InventoryStatusName targetInventoryStatus;

	protected AppComponentInventoryStep(ParseSourcePosition position, StepName stepName, ComponentName component, ProcessName process, InventoryStatusName targetInventoryStatus) {
		super(position, stepName, component, process);
		// Stored without a check; there is no setter, so it stays as the subclass passed it.
		this.targetInventoryStatus = targetInventoryStatus;
	}

	@Override
	public InventoryStatusName getTargetInventoryStatus() {
		return targetInventoryStatus;
	}
}
