/*
 * Adds the inventory status that a step targets to the special-activity contract.
 */
package ucd.pacc.model;

/** A special-activity step that chooses versions by inventory status.
 */
public interface InventoryStep extends JsonSpecialActivityStep {
	InventoryStatusName getTargetInventoryStatus();
}
