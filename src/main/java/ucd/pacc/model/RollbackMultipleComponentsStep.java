/*
 * Models the many-components rollback step. It adds a rollback removal type to the process and
 * target inventory status handled by AppMultiComponentInventoryStep. It shares the JSON
 * special-activity keyword "uninstallVersionDiff" with the single-component variant.
 */
package ucd.pacc.model;

/** Data about an application step that rolls back versions of many components that have an
 * inventory status.
 */
public class RollbackMultipleComponentsStep extends AppMultiComponentInventoryStep implements AppRemovalProcessStep<RollbackRemovalType> {
	private final RollbackRemovalType removalType;

	public RollbackMultipleComponentsStep(ParseSourcePosition position, StepName stepName, ProcessName process, RollbackRemovalType removalType, InventoryStatusName targetInventoryStatus) {
		super(position, stepName, process, targetInventoryStatus);
		// The removal type is stored as passed and cannot change afterwards.
		this.removalType = removalType;
	}

	@Override
	public RollbackRemovalType getRemovalType() {
		return removalType;
	}

	@Override
	public String getJsonSpecialActivityKeyword() {
		return "uninstallVersionDiff";
	}

	@Override
	public String getPacStepKeyword() {
		return "rollback-multiple-components";
	}
}
