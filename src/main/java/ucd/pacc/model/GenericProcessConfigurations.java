/*
 * Holds the settings of a generic process and builds its JSON object. These are named properties,
 * teams, webhooks and a notification scheme id, plus the base description and property
 * definitions. Each section is added only when it has content. Teams are written as plain label
 * strings, which jsonForUpload in the base class later turns into teamMappings entries.
 */
package ucd.pacc.model;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**To handle uploaded generic process configuration details from pac files into accepted data structure format 
 * for further storing. 
 *
 */
public class GenericProcessConfigurations extends ProcessConfigurations {
	
	private Set<Team> teams;
	private Set<Webhook>webhooks;
	
	/**
	 * List of GenericProcessProperty objects, derived from parsed script. Example, default resource Id & working
	 * directory
	 */
	private List<GenericProcessProperty> properties;
	
	/**
	 * List of GenericProcessProperty objects, derived from parsed script. Example, default resource Id & working
	 * directory
	 */
	public List<GenericProcessProperty> getProperties() {
		return properties;
	}

	public void setProperties(List<GenericProcessProperty> properties) {
		this.properties = properties;
	}

	public Set<Team> getTeams() {
		return teams;
	}

	public void setTeams(Set<Team> teams) {
		this.teams = teams;
	}

	public Set<Webhook> getWebhooks() {
		return webhooks;
	}

	public void setWebhooks(Set<Webhook> webhooks) {
		this.webhooks = webhooks;
	}

	public String getNotificationSchemeId() {
		return notificationSchemeId;
	}

	public void setNotificationSchemeId(String notificationSchemeId) {
		this.notificationSchemeId = notificationSchemeId;
	}

	private String notificationSchemeId;
	
	static class GenericProcessConfigKeywords {
		final static String PROCESS_PROPERTIES = "properties";
		final static String PROP_DEFS = "propDefs";
		final static String TEAM_MAPPINGS = "teamMappings";
		final static String TEAMS = "teams";
		final static String WEBHOOKS = "webhooks";
	}
	
	@Override
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try{
			// A null property list is skipped and an empty one adds no properties key. Each
			// property contributes its own name and value object.
			if(getProperties() != null){
				List<JSONObject> properties = getProperties().stream().map(g -> g.toJson()).
						collect(Collectors.toList());
				if(!properties.isEmpty()){
					json.put(GenericProcessConfigKeywords.PROCESS_PROPERTIES, new JSONArray(properties));
				}
			}
			
			List<JSONObject>propDefs = getJsonForPropDefs();
			
			if(getDescription() != null && !getDescription().isEmpty())
				json.put(DESCRIPTION, getDescription());
			
			if(!propDefs.isEmpty()){
				json.put(GenericProcessConfigKeywords.PROP_DEFS, new JSONArray(propDefs));
			}
			
			// Webhooks and teams are streamed without a null check, so both sets must be set,
			// possibly empty, before toJson is called.
			List<JSONObject> webhooks= getWebhooks().stream().map(Webhook::toJson).
					collect(Collectors.toList());
			
			if(!webhooks.isEmpty()){
				json.put(GenericProcessConfigKeywords.WEBHOOKS, new JSONArray(webhooks));
			}
			
			// Only each team's label is kept. For example, teams labelled "ops" and "dev" give a
			// teams array of those two strings, in the set's iteration order.
			List<String>teams = getTeams().stream().map(Team::getTeamLabel).collect(Collectors.toList());
			
			if(!teams.isEmpty()){
				json.put(GenericProcessConfigKeywords.TEAMS, new JSONArray(teams));
			}
			// The scheme id is written under a literal key and only when it is non-empty.
			if(getNotificationSchemeId() != null && !getNotificationSchemeId().isEmpty())
				json.put("notificationSchemeId", getNotificationSchemeId());
				

		}catch(Exception e){
			// Any failure, JSONException included, is rethrown unchecked instead of going to the
			// error handler as in the other configuration classes.
			throw new RuntimeException(e);
		}
		return json;
	}

}
