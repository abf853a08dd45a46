/*
 * Models the single-component uninstall step. It adds an uninstall removal type to the component,
 * process and target inventory status handled by AppComponentInventoryStep. It reports
 * "uninstallAllVersionsIterator" as its JSON special-activity keyword, shared with the
 * multiple-components variant.
 */
package ucd.pacc.model;

/** Data about an application step that uninstalls versions of one component that have an
 * inventory status.
 */
public class UninstallComponentStep extends AppComponentInventoryStep implements AppRemovalProcessStep<UninstallRemovalType> {
	private final UninstallRemovalType removalType;

	public UninstallComponentStep(ParseSourcePosition position, StepName stepName, ComponentName component, ProcessName process, UninstallRemovalType removalType, InventoryStatusName targetInventoryStatus) {
		super(position, stepName, component, process, targetInventoryStatus);
		// The removal type is stored as passed and cannot change afterwards.
		this.removalType = removalType;
	}

	@Override
	public UninstallRemovalType getRemovalType() {
		return removalType;
	}

	@Override
	public String getJsonSpecialActivityKeyword() {
		return "uninstallAllVersionsIterator";
	}

	@Override
	public String getPacStepKeyword() {
		return "uninstall-component";
	}
}
