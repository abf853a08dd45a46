/*
 * A single-component inventory step that is placed inside an inventoryVersionDiff special activity
 * in the server's JSON; as an AppComponentStep, it reports that the component name is required.
 */
package ucd.pacc.model;

/** Data about an application step that installs the versions of one component that lack an
 * inventory status.
 */
public class InstallComponentStep extends AppComponentInventoryStep {
	public InstallComponentStep(ParseSourcePosition position, StepName stepName, ComponentName component, ProcessName process, InventoryStatusName targetInventoryStatus) {
		super(position, stepName, component, process, targetInventoryStatus);
	}

	@Override
	public String getJsonSpecialActivityKeyword() {
		return "inventoryVersionDiff";
	}

	@Override
	public String getPacStepKeyword() {
		return "install-component";
	}
}
