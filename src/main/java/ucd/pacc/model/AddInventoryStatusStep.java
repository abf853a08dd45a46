/*
 * An inventory-status step whose only behaviour of its own is its PAC keyword; the name and the
 * status are passed up to AbstractInventoryStatusStep.
 */
package ucd.pacc.model;

/** Data about an add-inventory-status step. */
public class AddInventoryStatusStep extends AbstractInventoryStatusStep {
	public AddInventoryStatusStep(ParseSourcePosition position, StepName name, InventoryStatusName status) {
		super(position, name, status);
	}

	@Override
	public String getPacStepKeyword() {
		return "add-inventory-status";
	}
}
