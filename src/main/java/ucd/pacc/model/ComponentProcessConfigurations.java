/*
 * Holds the settings of a component process and builds the JSON object sent for it. The settings
 * are working directory, whether it takes a version, status, inventory and configuration actions,
 * required roles and an active flag. toJson chooses the action keys from the inventory action
 * first: when that is set, a status is required and the configuration action is derived from it.
 * The separately stored configuration action counts only when no inventory action is set. Object
 * fields start null and boolean flags false, except active, which starts true.
 */
package ucd.pacc.model;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.util.ErrorHandler;

/**
 * class represent data inside a directory "configurations" in a component process
 */
public class ComponentProcessConfigurations  extends ProcessConfigurations{
	
	public enum ConfigActionType {
		ADD
	}

	public enum InventoryActionType {
		ADD, REMOVE
	}
	
	private String status;
	private ConfigActionType configActionType;
	private InventoryActionType inventoryActionType;
	private boolean takesVersion;
	private boolean active = true;
	
	/**
	 * Kept on the object but not written by toJson.
	 */
	private boolean deleted ;
	public JSONArray getRequiredRoles() {
		return requiredRoles;
	}

	public void setRequiredRoles(JSONArray requiredRoles) {
		this.requiredRoles = requiredRoles;
	}

	/**
	 * Described where working directory is situated, example "\opt\conf\disk"
	 */
	private String defaultWorkingDir;
	private String path;
	private JSONArray requiredRoles;
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public ConfigActionType getConfigActionType() {
		return configActionType;
	}

	public void setConfigActionType(ConfigActionType configActionType) {
		this.configActionType = configActionType;
	}

	public InventoryActionType getInventoryActionType() {
		return inventoryActionType;
	}

	public void setInventoryActionType(
			InventoryActionType inventoryActionType) {
		this.inventoryActionType = inventoryActionType;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getDefaultWorkingDir() {
		return defaultWorkingDir;
	}

	public void setDefaultWorkingDir(String defaultWorkingDir) {
		this.defaultWorkingDir = defaultWorkingDir;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTakesVersion(boolean takeVersion) {
    	this.takesVersion = takeVersion;
	}
	
	public boolean isTakesVersion() {
    	return this.takesVersion;
	}
	
	public void setActive(boolean  isActive){
		this.active = isActive;
	}

	public boolean isActive(){
		return this.active;
	}
	/**
	 * contains Componet Configuration specific keywords such as type of component version, actions of add, remove etc , propdefs
	 */
	static class ComponentProcessConfigurationsKeywords {
		final static String DEFAULT_WORKING_DIR = "defaultWorkingDir";
		final static String TAKES_VERSION ="takesVersion";
		final static String STATUS = "status";
		final static String CONFIG_ACTION_TYPE = "configActionType";
		final static String PROP_DEFS = "propDefs";
		final static String INVENTORY_ACTION_TYPE = "inventoryActionType";
		final static String REQUIRED_ROLE_NAMES ="requiredRoleNames";
		final static String ACTIVE ="active";
	}
	
	/**
	 * Build json data for requests / uploads of component process configuration 
	 */
	@Override
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
				
		try {
			if(getDescription() != null && !getDescription().isEmpty())
				json.put(DESCRIPTION, getDescription());
			
			json.put(ComponentProcessConfigurationsKeywords.DEFAULT_WORKING_DIR ,getDefaultWorkingDir());
						
			json.put(ComponentProcessConfigurationsKeywords.TAKES_VERSION ,isTakesVersion());
			
			// An inventory action marks a deployment-type process, which needs a non-empty status.
			// A null or empty status goes to the error handler before any action key is written.
			if(inventoryActionType != null){
				if(status == null  || status.isEmpty()){
					ErrorHandler.printErrorAndExit(" status is a mandatory parameter with a valid status value\n\t for deployment type component process; use default Active if not custom status available ");
				}
				
				// ADD writes inventoryActionType ADD and also configActionType ADD, whatever the
				// configActionType field holds. REMOVE writes only the inventory action.
				if(inventoryActionType == InventoryActionType.ADD){
					json.put(ComponentProcessConfigurationsKeywords.INVENTORY_ACTION_TYPE, inventoryActionType.toString());
					json.put(ComponentProcessConfigurationsKeywords.CONFIG_ACTION_TYPE, ConfigActionType.ADD.toString());
				}
				else{
					json.put(ComponentProcessConfigurationsKeywords.INVENTORY_ACTION_TYPE, InventoryActionType.REMOVE);
				}
				json.put(ComponentProcessConfigurationsKeywords.STATUS, getStatus());
			}else {
				
				// Without an inventory action, configActionType is written only when it is ADD;
				// when it is null the key is left out.
				if(configActionType == ConfigActionType.ADD)
					json.put(ComponentProcessConfigurationsKeywords.CONFIG_ACTION_TYPE , ConfigActionType.ADD.toString());
			}
			// Unlike the application configuration, propDefs is always written here, as an empty
			// array when there are no definitions.
			json.put(ComponentProcessConfigurationsKeywords.PROP_DEFS, new JSONArray(getJsonForPropDefs()));
			
			// Required role names are added only when the array exists and has at least one entry.
			if(getRequiredRoles() != null && getRequiredRoles().length() > 0)		
				json.put(ComponentProcessConfigurationsKeywords.REQUIRED_ROLE_NAMES,  requiredRoles);
			
			// active is always written and is true unless setActive(false) was called.
			json.put(ComponentProcessConfigurationsKeywords.ACTIVE, active);
			
		} catch (JSONException e) {
			ErrorHandler.printErrorAndExit(" Unable to construct json data for Component Process Configuration ");
		}
		 
		return json;
	}

}
