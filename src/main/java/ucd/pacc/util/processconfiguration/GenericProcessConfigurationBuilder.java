/*
 * Turns the JSON text of a generic process into a GenericProcessConfigurations holding properties,
 * teams, webhooks and a notification scheme id. build() fills all four every time, and falls back
 * to an empty list, an empty set or "" when a key is absent. Array values may arrive as a
 * java.util.List or as a JSONArray; the List form is wrapped into a JSONArray first. Each element
 * is then turned into a model object here (properties) or by WebhookFactory and TeamConfigFactory.
 * Input that breaks the rules is passed to ErrorHandler.printErrorAndExit with a message instead
 * of being thrown.
 */
package ucd.pacc.util.processconfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.model.GenericProcessConfigurations;
import ucd.pacc.model.GenericProcessProperty;
import ucd.pacc.model.Team;
import ucd.pacc.model.Webhook;
import ucd.pacc.util.ErrorHandler;
import ucd.pacc.util.JsonDataFinder;

public class GenericProcessConfigurationBuilder extends ProcessConfigurationBuilder<GenericProcessConfigurations> {

    @Override
    GenericProcessConfigurations build() {
        GenericProcessConfigurations processConfigurations = new GenericProcessConfigurations();
        processConfigurations.setProperties(this.getPropertiesFromJson());
        processConfigurations.setTeams(this.getTeamsFromJson());
        processConfigurations.setWebhooks(this.getWebhooksFromJson());
        processConfigurations.setNotificationSchemeId(this.getNotificationSchemeIdFromJson());
        return processConfigurations;
    }

    /**
     * The mandatory-working-directory check and the two-entry limit apply only when properties is
     * a JSONArray. Any other form, including a List, returns the empty list with no checks.
     */
    List<GenericProcessProperty> getPropertiesFromJson() {
        Optional<Object> data =
                JsonDataFinder.findDataInJson(super.json, "$.properties");
        boolean isDefaultWorkingDirPresent = false;
        ArrayList<GenericProcessProperty> props = new ArrayList<>();

        if(data.isPresent()) {
            if (data.get() instanceof JSONArray) {
                JSONArray array = (JSONArray) data.get();

                for(int i = 0; i < array.length(); i++ ) {
                    JSONObject propJson = JsonDataFinder.getJsonFromJsonArray(array, i);
                    // An entry without a name gives an empty Optional. It is skipped, so it
                    // neither counts toward the limit nor satisfies the working-directory check.
                    Optional<GenericProcessProperty> property = buildProperty(propJson);
                    property.ifPresent(props::add);
                    //Validating if DefaultWorkingDir is present
                    if(property.isPresent() && property.get().getName() == GenericProcessProperty.PropertyName.WORKING_DIR){
                        isDefaultWorkingDirPresent = true;
                    }
                }
                // Runs after the loop, so the working directory may appear at any position in the
                // array.
                if (!isDefaultWorkingDirPresent) {
                    ErrorHandler.printErrorAndExit(" DefaultWorkingDirectory is mandatory property configuration property type in generic process ");
                }
                //Validating number of properties being passed is at most 2
                if(props.size() > 2) {
                    // Counts the properties that were kept, not the raw entries. Example: three
                    // named entries give size 3 and fail here, even when one of them is the
                    // working directory.
                    ErrorHandler.printErrorAndExit(" DefaultResourceId and workingDirectory are the only allowed configuration property types in generic process ");
                }
            }

            return props;
        }

        return props;
    }

    private Optional<GenericProcessProperty> buildProperty(JSONObject propJson) {
        // Each lookup serialises propJson again with toString() and looks up one field in that
        // text.
        Optional<Object> name = JsonDataFinder.findDataInJson(propJson.toString(),
                "$.name");
        if(!name.isPresent())
            return Optional.empty();
        Optional<Object> value = JsonDataFinder.findDataInJson(propJson.toString(),
                "$.value");
        Optional<Object> description = JsonDataFinder.findDataInJson(propJson.toString(),
                "$.description");
        Optional<Object> secure = JsonDataFinder.findDataInJson(propJson.toString(),
                "$.secure");
        GenericProcessProperty property = new GenericProcessProperty();
        name.ifPresent(o -> property.setName((String) o));
        value.ifPresent(o -> property.setValue((String) o));
        description.ifPresent(o -> property.setDescription((String) o));
        // The value is converted to text and then parsed, so a JSON true or the string "true" in
        // any letter case gives true, and any other value gives false.
        secure.ifPresent(o -> property.setSecure(Boolean.parseBoolean(String.valueOf(o))));

        return Optional.of(property);
    }

    Set<Team> getTeamsFromJson() {
        // The three keys are tried in order and the first present one wins, even when it holds an
        // empty array.
        Optional<Object> data = JsonDataFinder.findDataInJson(super.json,
                "$.extendedSecurity.teams");
        if(!data.isPresent())
            data = JsonDataFinder.findDataInJson(super.json, "$.teamMappings");
        if(!data.isPresent())
            data = JsonDataFinder.findDataInJson(super.json, "$.teams");

        // A value that is neither a List nor a JSONArray falls through to an empty set without an
        // error. Webhooks, by contrast, report other types.
        if(data.isPresent()) {
            if (data.get() instanceof List)
                return this.generateTeamsFromJsonArray(this.getJsonArrayFromList(data.get()));
            else if (data.get() instanceof JSONArray)
                return this.generateTeamsFromJsonArray((JSONArray) data.get());
        }

        return new HashSet<>();
    }

    Set<Webhook> getWebhooksFromJson() {
        Optional<Object> data = JsonDataFinder.findDataInJson(super.json,
                "$.webhooks");
        if(data.isPresent()) {
            if(data.get() instanceof List)
                return this.generateWebhooksFromJsonArray(this.getJsonArrayFromList(data.get()));
            else if(data.get() instanceof JSONArray)
                return this.generateWebhooksFromJsonArray((JSONArray) data.get());
            else
                ErrorHandler.printErrorAndExit(" Webhooks should be a JsonArray that is defined as [element1, element2], exiting the process");
        }

        return new HashSet<>();
    }

    private String getNotificationSchemeIdFromJson()
    {
        JSONObject jsonObject = null;
        try {
            // Parses the whole json text again into a Jettison JSONObject, because this lookup
            // uses a direct key check rather than a path query.
            jsonObject = new JSONObject(super.json);
        } catch (JSONException e) {
            ErrorHandler.printErrorAndExit(" Unable to get data from " + super.json);
        }
        if(jsonObject.has("notificationSchemeId")) {
            return JsonDataFinder.getStringFromJson(jsonObject, "notificationSchemeId");
        }
        // A missing key gives "" rather than null, so the model always receives a string.
        return "";
    }

    private Set<Webhook> generateWebhooksFromJsonArray(JSONArray webhooksInProcess) {
        HashSet<Webhook> webhooks = new HashSet<>();
        for(int i = 0; i < webhooksInProcess.length(); i ++) {
            // Each element must be a JSONObject. Any other type throws ClassCastException at this
            // cast.
            JSONObject webhookJson = (JSONObject) this.getIndexDataFromJson(webhooksInProcess, i);
            webhooks.add(WebhookFactory.buildWebhookFromJson(webhookJson));
        }
        return webhooks;
    }

    private Set<Team> generateTeamsFromJsonArray(JSONArray teams) {
        Set<Team> teamsInProcess = new HashSet<>();
        for(int i = 0; i < teams.length(); i++) {
            Object teamData = this.getIndexDataFromJson(teams, i);
            // a plain string entry is treated as a team label
            if(teamData instanceof String) {
                // Example: the entry "ops" becomes {"teamLabel":"ops"}, which TeamConfigFactory
                // then handles like a written-out mapping.
                JSONObject teamJson = new JSONObject();
                try {
                    teamJson.put("teamLabel", teamData.toString());
                } catch (JSONException e) {
                    ErrorHandler.printErrorAndExit("Unable to parse team data from JSON Array");
                }
                teamData = teamJson;
            }
            // Numbers, nested arrays and other non-object entries are reported here.
            if(!(teamData instanceof JSONObject)) {
                ErrorHandler.printErrorAndExit("Team data in JSON Array should be either String type or JSON Object type, exiting the process");
            }
            JSONObject teamJson = (JSONObject) teamData;
            teamsInProcess.add(TeamConfigFactory.buildFromJson(teamJson));
        }
        return teamsInProcess;
    }

    /**
     * Wraps JSONArray.get so that an out-of-range index is reported through ErrorHandler instead
     * of being thrown to the caller.
     */
    Object getIndexDataFromJson(JSONArray array, int index) {
        try {
            return array.get(index);
        } catch (JSONException e) {
            ErrorHandler.printErrorAndExit("Unable to get value at index " + index + " in " + array + " , exiting the process.");
        }
        return null;
    }

    /**
     * Catches every Exception, so any failure to wrap the List is reported with the offending data
     * in the message.
     */
    JSONArray getJsonArrayFromList(Object data) {
        try {
            return new JSONArray((List) data);
        } catch (Exception e) {
            ErrorHandler.printErrorAndExit("Unable to get JSONArray using data " + data);
        }
        return null;
    }
}
