/*
 * Represents one generic process property, either the working directory or the default resource
 * id. It is parsed from its camelCase name and written back as a name and value JSON pair.
 */
package ucd.pacc.model;

import java.util.Arrays;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.util.ErrorHandler;

/**
 * A property of a generic process configuration:
 * workingDir or defaultResourceId
 *
 */
public class GenericProcessProperty{
	PropertyName	name;
	String	 value;
	String description; 
	boolean 		 secure;
	
	/**
	 * Enum describes available properties of a generic process 
	 *
	 */
	public enum PropertyName{
		WORKING_DIR, DEFAULT_RESOURCE_ID
	}

	public PropertyName getName(){
		return name;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getDescription() {
		return description;
	}

	public boolean isSecure() {
		
		return secure;
	}
	
	public void setName(String name) {
		// Throws IllegalArgumentException for an unknown name, leaving the current name unchanged.
		this.name =  convertToEnum(name);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	
	public static PropertyName convertToEnum(String input) {
        // An underscore goes before each capital that follows a letter, then the whole string is
        // upper-cased. "workingDir" becomes "WORKING_DIR" and "defaultResourceId" becomes
        // "DEFAULT_RESOURCE_ID". Upper-case input such as "WORKING_DIR" becomes
        // "W_O_R_K_I_N_G_D_I_R" and is rejected.
        String normalizedInput = input.replaceAll("(?<=[a-zA-Z])(?=[A-Z])", "_").toUpperCase();

        return Arrays.stream(PropertyName.values())
                     .filter(e -> e.name().equals(normalizedInput))
                     .findFirst()
                     .orElseThrow(() -> new IllegalArgumentException("Invalid Generic type: " + normalizedInput +", accepted values are 'workingDir' & 'defaultResourceId'"));
    }
	
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// Any name other than WORKING_DIR, including an unset one, is written as
			// defaultResourceId. Only name and value are written; description and secure are not.
			if(name == PropertyName.WORKING_DIR)
				json.put("name", "workingDir");
			else
				json.put("name", "defaultResourceId");
			json.put("value", value);
		} catch (JSONException e) {
			ErrorHandler.printErrorAndExit("Unable to build generic process configurations' properties");
		}
		
		return json;
	}
	
}
