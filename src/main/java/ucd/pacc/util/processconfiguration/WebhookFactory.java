/*
 * Turns webhook settings from JSON into model objects, and ends the run with an ExitException when
 * a required field is missing or invalid. Javax JSON input goes through
 * buildApplicationWebhookFromJson and buildTemplateFromJavaxJson into an ApplicationWebhook,
 * reading strings via safeGetStringOrEmpty. Jettison input goes through buildWebhookFromJson and
 * buildTemplateFromJson into a Webhook, reading values via getDataFromJson. Both paths check the
 * event type with isValidEventType. All methods are static and share no state.
 */
package ucd.pacc.util.processconfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.model.Webhook;
import ucd.pacc.model.config.ApplicationWebhook;
import ucd.pacc.util.ExitException;

/**
 * Creates Webhook objects from JSON data.
 *
 */
public class WebhookFactory {


    /**
     * Builds ApplicationWebhook object from Javax JSON
     * @param webhookJson the json
     * @return ApplicationWebhook
     */
    public static ApplicationWebhook buildApplicationWebhookFromJson(JsonObject webhookJson) {
        ApplicationWebhook webhook = new ApplicationWebhook();
        // A missing key and a JSON null both come back as "", so the one isEmpty check covers both
        // cases.
        String url = safeGetStringOrEmpty(webhookJson, "url");
        if (url.isEmpty()) {
            throw new ExitException("[ERROR] Webhook URL is a required field and cannot be empty");
        }
        webhook.setUrl(url);
        // The proxy fields are optional, and when absent they are stored as "" rather than left
        // unset.
        webhook.setProxyHost(safeGetStringOrEmpty(webhookJson, "proxyHost"));
        webhook.setProxyPort(safeGetStringOrEmpty(webhookJson, "proxyPort"));

        List<String> envList = new ArrayList<>();
        if (webhookJson.containsKey("environments") && !webhookJson.isNull("environments")) {
            JsonArray envArray = webhookJson.getJsonArray("environments");
            // Entries that are not strings are skipped without an error, so ["dev", 5, null]
            // yields [dev]. An array holding no strings at all ends up empty and fails the check
            // below.
            for (JsonValue envVal : envArray) {
                if (envVal.getValueType() == JsonValue.ValueType.STRING) {
                    envList.add(((JsonString) envVal).getString());
                }
            }
        }
        if(envList.isEmpty()){
            throw new ExitException("[ERROR] Webhook Environments is a required field and cannot be empty");
        }
        webhook.setEnvironments(envList);

        if (webhookJson.containsKey("webhookTemplate") && !webhookJson.isNull("webhookTemplate")) {
            webhook.setWebhookTemplate(buildTemplateFromJavaxJson(webhookJson.getJsonObject("webhookTemplate")));
        }else{
            throw new ExitException("[ERROR] Webhook Template is a required field and cannot be empty");
        }
        return webhook;
    }


    private static Webhook.WebhookTemplate buildTemplateFromJavaxJson(JsonObject templateJson) {
        Webhook.WebhookTemplate template = new Webhook.WebhookTemplate();
        String name = safeGetStringOrEmpty(templateJson, "name");
        if (name.isEmpty()) {
            throw new ExitException("[ERROR] Webhook Template name is a required field and cannot be empty");
        }
        template.setName(name);

        template.setDescription(safeGetStringOrEmpty(templateJson, "description"));
        String body = safeGetStringOrEmpty(templateJson, "body");
        // The body is optional on this path: an empty body leaves the template's body unset,
        // whereas buildTemplateFromJson rejects an empty body.
        if (!body.isEmpty()) {
            template.setBody(body);
        }
        String eventType = safeGetStringOrEmpty(templateJson, "type");
        if(eventType.isEmpty()){
            throw new ExitException("[ERROR] Webhook Event Type is a required field and cannot be empty");
        }
        
        // Upper-casing makes the match case-insensitive, so "x" is compared as "X" against the
        // enum constants, while the error message keeps the user's original spelling.
        String upperEventType = eventType.toUpperCase();
        // The type is checked first so that an unknown value produces an ExitException with a
        // readable message instead of the IllegalArgumentException that valueOf would throw.
        if (!isValidEventType(upperEventType)) {
            throw new ExitException("[ERROR] Invalid Event Type '" + eventType + "' in Webhook Template");
        }
        
        template.setType(Webhook.WebhookTemplate.EventType.valueOf(upperEventType));
        return template;
    }

    /**
     * Missing keys and JSON nulls are folded into "" so that callers test only isEmpty and never
     * handle null.
     */
    private static String safeGetStringOrEmpty(JsonObject json, String key) {
        if (json.containsKey(key) && !json.isNull(key)) {
            return json.getString(key);
        }
        return "";
    }

     /**
     * Builds Webhook object from JSON data
     * @param webhookJson the json data that needs to be read
     * @return Webhook
     */
    public static Webhook buildWebhookFromJson(JSONObject webhookJson) {
        Webhook webhook = new Webhook();
        // For a missing key, getDataFromJson returns a plain Object, which fails the instanceof
        // String test and reaches the error at the else branch below.
        Object url = getDataFromJson(webhookJson, "url");
        if (url instanceof String) {
            try {

                new URI(url.toString());
            }
            catch (URISyntaxException e) {
                throw new ExitException("Input url should be a valid type of URL, given :" + url);
            }
            webhook.setUrl((String) url);
            // The proxy values are kept only if they are JSON strings, so a numeric port such as
            // 8080 is silently ignored rather than converted.
            Object proxyHost = getDataFromJson(webhookJson, "proxyHost");
            if (proxyHost instanceof String) {
                webhook.setProxyHost((String) proxyHost);
            }
            Object proxyPort = getDataFromJson(webhookJson, "proxyPort");
            if (proxyPort instanceof String) {
                webhook.setProxyPort((String) proxyPort);
            }
            //build template
            Object template = getDataFromJson(webhookJson, "webhookTemplate");
            // Unlike the javax path, the template is optional here: a missing or non-object value
            // leaves the webhook without a template.
            if (template instanceof JSONObject) {
                webhook.setWebhookTemplate(buildTemplateFromJson((JSONObject) template));
            }
        }else{
            throw new ExitException("Input url appears to be empty, which is invalid, was given :'"+url+"'");
        }
        return webhook;
    }


    /**
     * Builds a WebhookTemplate object from JSON data
     * @param template the JSON
     * @return the built WebhookTemplate
     */
    static Webhook.WebhookTemplate buildTemplateFromJson(JSONObject template) {
        Webhook.WebhookTemplate webhookTemplate = new Webhook.WebhookTemplate();
        Object name = getDataFromJson(template, "name");

        // The name must be a non-empty string. A missing key, a number, or "" all lead to the same
        // error.
        if(name instanceof String && !((String)name).isEmpty()){
            webhookTemplate.setName((String)name);
        }
        else{
            throw new ExitException("[ERROR] Webhook Template name cannot be empty");
        }

        Object description = getDataFromJson(template, "description");
        if(description instanceof String){
            webhookTemplate.setDescription((String)description);
        }
        Object body = getDataFromJson(template, "body");
        if(body instanceof String  && !((String)body).isEmpty()){
            webhookTemplate.setBody((String) body);
        }
        else{
            throw new ExitException("[ERROR] Webhook Template body cannot be empty");
        }

        Object type = getDataFromJson(template, "type");

        // Anything that is not a string, including the sentinel Object for a missing key, is
        // reported as an empty type.
        if(type instanceof String){
            String eventType = ((String)type).toUpperCase();
            if (isValidEventType(eventType)) {
                webhookTemplate.setType(Webhook.WebhookTemplate.EventType.valueOf(eventType));
            } else {
                throw new ExitException("[ERROR] Invalid EventType '" + eventType + "' in Webhook Template ");
            }
        }else{
            throw new ExitException("[ERROR] EventType in Webhook Template cannot be empty");
        }

        return webhookTemplate;
    }

    /**
     * Compares exact, case-sensitive toString values through a linear scan, which is why both
     * callers upper-case the input before calling.
     */
    private static boolean isValidEventType(String eventType) {
        for (Webhook.WebhookTemplate.EventType type : Webhook.WebhookTemplate.EventType.values()) {
            if (type.toString().equals(eventType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Jettison's get throws JSONException for a missing key. Here that exception is swallowed and
     * a fresh Object is returned as a sentinel that fails every instanceof check the callers make,
     * so absence is handled as a wrong type.
     */
    static Object getDataFromJson(JSONObject json, String key) {
        try {
            return json.get(key);
        }catch (JSONException e) {
            return new Object();
        }
    }

}
