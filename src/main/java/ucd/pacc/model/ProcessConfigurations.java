/*
 * Base for the process configuration kinds. It holds the description and property definitions they
 * share and turns the definitions into JSON objects. jsonForUpload wraps each subclass's toJson
 * and rewrites team labels into the teamMappings form.
 */
package ucd.pacc.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.upload.PropertyDefinitionToJsonBuilder;
import ucd.pacc.util.ErrorHandler;

/**
 * abstract class handle uploaded process configuration details from pac files into accepted data structure format 
 * in domain model that can be stored for further processing. 
 */
public abstract class  ProcessConfigurations{
	/**
	 * JSON key under which each subclass writes a non-empty description.
	 */
	public static String DESCRIPTION = "description";
	String description;
	List<PropertyDefinition> propertyDefinitions ;
	
	public List<PropertyDefinition>  getPropertyDefinitions(){
		return propertyDefinitions;
	}
	
	public void setPropertyDefinitions( List<PropertyDefinition> propDefs) {
		propertyDefinitions =  propDefs;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Each definition goes through PropertyDefinitionToJsonBuilder, is printed to text and is
	 * parsed back into a JSONObject. The definitions list is streamed directly, so it must have
	 * been set.
	 */
	public List<JSONObject> getJsonForPropDefs() {
		PropertyDefinitionToJsonBuilder  propDefJsonBuilder = new PropertyDefinitionToJsonBuilder();
		return  getPropertyDefinitions().stream().map( propDefJsonBuilder::createPropertyDefinition).
				map(Object::toString).
				map( this::getJsonForString).
				collect(Collectors.toList());	
	}
	
	JSONObject getJsonForString(String input) {
		try {
			return new JSONObject(input);	
		} catch (JSONException e) {
			ErrorHandler.printErrorAndExit(" Cannot form properties from " +input);
		}
		// Reached only if the error handler returns after a parse failure.
		return null;
	}

    public abstract JSONObject toJson() ;
 
    
    
    /** JSON for upload: the "teams" labels are replaced by "teamMappings" entries. */
    public Object jsonForUpload(){
    	JSONObject  json = toJson();
    	// For example, teams ["ops", "dev"] becomes teamMappings [{"teamLabel":"ops"},
    	// {"teamLabel":"dev"}].
    	if(json.has("teams")){
    		try {
    			JSONArray teamList = json.getJSONArray("teams");
				List<HashMap<String,String>> teams = new ArrayList<HashMap<String,String>>(); 
				for (int i= 0; i<teamList.length(); i++){
					HashMap<String, String> team = new HashMap<String, String>();
					team.put("teamLabel", teamList.getString(i));
					teams.add(team);
				}
				json.put("teamMappings", teams);
			} catch (JSONException e) {
			}
			// The teams key is removed even when a JSONException stopped the conversion; in that
			// case no teamMappings entry is added.
			json.remove("teams");
						
		}
    	return json;
    	
    }
	
}
