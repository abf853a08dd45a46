/*
 * Gives a remove-inventory-status step its keyword; the position, name and inventory status are
 * passed up to AbstractInventoryStatusStep.
 */
package ucd.pacc.model;

/** Data about a remove-inventory-status step. */
public class RemoveInventoryStatusStep extends AbstractInventoryStatusStep {
	public RemoveInventoryStatusStep(ParseSourcePosition position, StepName name, InventoryStatusName status) {
		super(position, name, status);
	}

	@Override
	public String getPacStepKeyword() {
		return "remove-inventory-status";
	}
}
