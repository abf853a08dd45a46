/*
 * Models the many-components uninstall step. It adds an uninstall removal type to the process and
 * target inventory status handled by AppMultiComponentInventoryStep. It uses the JSON
 * special-activity keyword "uninstallAllVersionsIterator", the same as the single-component
 * variant.
 */
package ucd.pacc.model;

/** Data about an application step that uninstalls versions of many components that have an
 * inventory status.
 */
public class UninstallMultipleComponentsStep extends AppMultiComponentInventoryStep implements AppRemovalProcessStep<UninstallRemovalType> {
	private final UninstallRemovalType removalType;

	public UninstallMultipleComponentsStep(ParseSourcePosition position, StepName stepName, ProcessName process, UninstallRemovalType removalType, InventoryStatusName targetInventoryStatus) {
		super(position, stepName, process, targetInventoryStatus);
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
		return "uninstall-multiple-components";
	}
}
