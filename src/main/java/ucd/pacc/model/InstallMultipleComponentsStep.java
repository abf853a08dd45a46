/*
 * A multi-component inventory step that shares the inventoryVersionDiff activity with
 * install-component but, through AppMultiComponentInventoryStep, reports that no component name is
 * required.
 */
package ucd.pacc.model;

/** Data about an application step that installs the versions of many components that lack an
 * inventory status.
 */
public class InstallMultipleComponentsStep extends AppMultiComponentInventoryStep {
	public InstallMultipleComponentsStep(ParseSourcePosition position, StepName stepName, ProcessName process, InventoryStatusName targetInventoryStatus) {
		super(position, stepName, process, targetInventoryStatus);
	}

	@Override
	public String getJsonSpecialActivityKeyword() {
		return "inventoryVersionDiff";
	}

	@Override
	public String getPacStepKeyword() {
		return "install-multiple-components";
	}
}
