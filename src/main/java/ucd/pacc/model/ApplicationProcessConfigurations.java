/*
 * Holds the application-level settings of a process: inventory handling, offline agent handling,
 * the snapshot switch, required role names and version presets. These sit on top of the
 * description and property definitions kept by the base class. toJson turns them into one JSON
 * object. It fills in defaults for the two enum settings when they are unset and leaves out the
 * optional entries that are absent or empty.
 */
package ucd.pacc.model;

import java.util.List;
import java.util.Optional;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.util.ErrorHandler;

/**
 * A class represents all configuration-oriented parameters in an application process. 
 * 
 */
public class ApplicationProcessConfigurations extends ProcessConfigurations {
	public static enum InventoryManagement {
		ADVANCED, AUTOMATIC
	}
	
	public static enum OfflineHandling {
		PRE_EXECUTION_CHECK,
		
		FAIL_BUT_CONTINUE,
		ALLOW_OFFLINE
	
	}
	
	private InventoryManagement invMgmtType;
	private OfflineHandling agentHandling;
	private boolean disableSnapshots = false;
	private JSONArray requiredRoleNames;
	private VersionPresets versionPresets;
	
	/**
	 * Version presets of the application process, if any were set.
	 */
	public Optional<VersionPresets> getVersionPresets(){
		if(versionPresets == null) return Optional.empty();
		return Optional.of(versionPresets);
	}
	
	/**
	 * An empty Optional leaves any value set earlier in place, so this setter can add presets but
	 * not clear them.
	 */
	public void setVersionPresets(Optional<VersionPresets> versionPreset) {
		versionPreset.ifPresent(o-> this.versionPresets = o);
		
	}
	public JSONArray getRequiredRoleNames() {
		return requiredRoleNames;
	}

	public void setRequiredRoleNames(JSONArray requiredRoleNames) {
		this.requiredRoleNames = requiredRoleNames;
	}

	public boolean isDisableSnapshots() {
		return disableSnapshots;
	}

	public InventoryManagement getInvMgmtType() {
		return invMgmtType;
	}

	public OfflineHandling getAgentHandling() {
		return agentHandling;
	}

	public void setDisableSnapshots(boolean disableSnapshots) {
		this.disableSnapshots = disableSnapshots;
	}

	public void setInvMgmtType(InventoryManagement type) {
		invMgmtType = type;
	}

	public void setOfflineAgentHandling(OfflineHandling handling) {
		agentHandling = handling;
	}

	static class ApplicationProcessConfigurationKeywords {
		final static String INVENTORY_MANAGEMENT_TYPE = "inventoryManagementType";
		final static String REQUIRED_ROLE_NAMES = "requiredRoleNames";
		final static String OFFLINE_AGENT_HANDLING = "offlineAgentHandling";
		final static String DISABLE_SNAPSHOTS = "disableSnapshots";
		final static String PROP_DEFS = "propDefs";
		final static String VERSION_PRESETS = "versionPresets";
	}
	
	@Override
	public JSONObject toJson(){
		JSONObject jsonConfiguration = new JSONObject();
		try {
			
			// An unset inventory type is written as AUTOMATIC and unset agent handling as
			// PRE_EXECUTION_CHECK, so both keys are always present in the output.
			if(invMgmtType == null)
				jsonConfiguration.put(ApplicationProcessConfigurationKeywords.INVENTORY_MANAGEMENT_TYPE, InventoryManagement.AUTOMATIC.toString());
			else
				jsonConfiguration.put(ApplicationProcessConfigurationKeywords.INVENTORY_MANAGEMENT_TYPE, invMgmtType.toString());
			
			if(getAgentHandling() == null)
				jsonConfiguration.put(ApplicationProcessConfigurationKeywords.OFFLINE_AGENT_HANDLING, OfflineHandling.PRE_EXECUTION_CHECK);
			else
				jsonConfiguration.put(ApplicationProcessConfigurationKeywords.OFFLINE_AGENT_HANDLING, getAgentHandling().toString());
			
			// Description, property definitions, required role names and version presets are each
			// written only when present and non-empty. disableSnapshots is always written and is
			// false unless set.
			if(getDescription() != null && !getDescription().isEmpty())
				jsonConfiguration.put(DESCRIPTION, getDescription());
			jsonConfiguration.put(ApplicationProcessConfigurationKeywords.DISABLE_SNAPSHOTS, isDisableSnapshots());
			
			// Each property definition becomes one JSON object; an empty list adds no propDefs key
			// at all.
			List<JSONObject>propDefs = getJsonForPropDefs();
			if(!propDefs.isEmpty()){
				jsonConfiguration.put(ApplicationProcessConfigurationKeywords.PROP_DEFS, new JSONArray(propDefs));
			}
			if(requiredRoleNames != null && requiredRoleNames.length() !=0)
				jsonConfiguration.put(ApplicationProcessConfigurationKeywords.REQUIRED_ROLE_NAMES,
						requiredRoleNames);
			if(getVersionPresets().isPresent())
				jsonConfiguration.put(ApplicationProcessConfigurationKeywords.VERSION_PRESETS, 
						versionPresets.toJson());
		}catch (JSONException e) { 
			// A JSONException from any put is reported through the error handler instead of
			// propagating to the caller.
			ErrorHandler.printErrorAndExit("Unable to construct json data for Application Process Configuration ");
		}
		
		return jsonConfiguration;
	}



}
