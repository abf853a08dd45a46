/*
 * Adds to action-group steps the one inventory status they act on, fixed at construction.
 */
package ucd.pacc.model;

import java.util.Objects;

/** Base of the steps that add or remove an inventory status. */
public abstract class AbstractInventoryStatusStep extends ActionGroupStep {
	private final InventoryStatusName status;

	protected AbstractInventoryStatusStep(ParseSourcePosition position, StepName name, InventoryStatusName status) {
		super(position, name);
		// The status is required and cannot change after construction.
		this.status = Objects.requireNonNull(status);
	}

	public InventoryStatusName getStatus() {
		return status;
	}
}
