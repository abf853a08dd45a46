/*
 * Models the single-component rollback step. It adds a rollback removal type to the component,
 * process and target inventory status handled by AppComponentInventoryStep. It reports
 * "uninstallVersionDiff" as its JSON special-activity keyword, the same value as the
 * multiple-components variant.
 */
package ucd.pacc.model;

/** Data about an application step that rolls back versions of one component that have an
 * inventory status.
 */
public class RollbackComponentStep extends AppComponentInventoryStep implements AppRemovalProcessStep<RollbackRemovalType> {
	private final RollbackRemovalType removalType;

	public RollbackComponentStep(ParseSourcePosition position, StepName stepName, ComponentName component, ProcessName process, RollbackRemovalType removalType, InventoryStatusName targetInventoryStatus) {
		super(position, stepName, component, process, targetInventoryStatus);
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
		return "rollback-component";
	}
}
