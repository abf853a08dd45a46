/*
 * Holds a webhook's url, proxy host, proxy port and template. It writes them out in three JSON
 * forms that treat missing values differently. toJson uses Jettison and drops only nulls; it is
 * the form for the configuration file. toUploadJsonObject uses javax.json and drops nulls and
 * empty strings. toJsonObject always writes every string key, using "" for null. Equality covers
 * all fields, template included.
 */
package ucd.pacc.model;

import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.util.ErrorHandler;

/**
 * A webhook of a process: the URL the server calls, an optional proxy, and the template of the call.
 */
public class Webhook {

  /**
   * What the server sends to a webhook, and on which event.
   */
  public static class WebhookTemplate {

    /**
     * The events a webhook can be called on. Each constant's toString() is its name(), as the
     * readers of the configuration files rely on.
     */
    public enum EventType {
      PROCESS_STARTED,
      PROCESS_SUCCEEDED,
      PROCESS_FAILED
    }

    /**
     * All fields start null and are set through setters; only name has a getter.
     */
    private String name;
    private String description;
    private String body;
    private EventType type;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    public void setBody(String body) {
      this.body = body;
    }

    public void setType(EventType type) {
      this.type = type;
    }

    /**
     * Leaves out absent and empty values.
     */
    public JsonObject toUploadJsonObject() {
      JsonObjectBuilder builder = Json.createObjectBuilder();
      // The private static helper of the enclosing class drops both null and "", so a blank
      // description is left out.
      addIfNotEmpty(builder, "name", name);
      addIfNotEmpty(builder, "description", description);
      addIfNotEmpty(builder, "body", body);
      if (type != null) {
        builder.add("type", type.toString());
      }
      return builder.build();
    }

    /**
     * Always writes name, description and type, using "" for absent values; body only when set.
     */
    public JsonObject toJsonObject() {
      JsonObjectBuilder builder = Json.createObjectBuilder();
      // For example, a template with only the name "t" gives name "t", description "" and type "",
      // and has no body key.
      builder.add("name", name != null ? name : "");
      builder.add("description", description != null ? description : "");
      if (body != null) {
        builder.add("body", body);
      }
      builder.add("type", type != null ? type.toString() : "");
      return builder.build();
    }

    /**
     * Null fields are left out.
     */
    JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      putIfNotNull(json, "name", name);
      putIfNotNull(json, "description", description);
      putIfNotNull(json, "body", body);
      if (type != null) {
        json.put("type", type.toString());
      }
      return json;
    }

    @Override
    public boolean equals(Object obj) {
      // The getClass comparison makes an instance of a subclass unequal to an instance of this
      // class, even with the same fields.
      if (obj == null || obj.getClass() != getClass()) {
        return false;
      }
      WebhookTemplate other = (WebhookTemplate) obj;
      // Enum constants are unique, so == compares type.
      return Objects.equals(name, other.name) && Objects.equals(description, other.description)
          && Objects.equals(body, other.body) && type == other.type;
    }

    @Override
    public int hashCode() {
      // Uses the same four fields as equals, so equal templates hash alike.
      return Objects.hash(name, description, body, type);
    }
  }

  private String url;
  private String proxyHost;
  private String proxyPort;
  private WebhookTemplate webhookTemplate;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
  }

  public String getProxyPort() {
    return proxyPort;
  }

  public void setProxyPort(String proxyPort) {
    this.proxyPort = proxyPort;
  }

  public WebhookTemplate getWebhookTemplate() {
    return webhookTemplate;
  }

  public void setWebhookTemplate(WebhookTemplate webhookTemplate) {
    this.webhookTemplate = webhookTemplate;
  }

  /**
   * The form kept in a generic process's configuration file, which WebhookFactory reads back.
   * Null fields are left out.
   */
  public JSONObject toJson() {
    // For example, proxyPort "" is written here as "", but toUploadJsonObject leaves it out.
    JSONObject json = new JSONObject();
    try {
      putIfNotNull(json, "url", url);
      putIfNotNull(json, "proxyHost", proxyHost);
      putIfNotNull(json, "proxyPort", proxyPort);
      if (webhookTemplate != null) {
        // Nests the template's own toJson output, which also drops null fields.
        json.put("webhookTemplate", webhookTemplate.toJson());
      }
    } catch (JSONException e) {
      // The failure is passed to ErrorHandler.printErrorAndExit; if that call returns, whatever
      // was put before the failure is returned.
      ErrorHandler.printErrorAndExit(" Unable to build json for Webhooks in Generic Process Configuration");
    }
    return json;
  }

  /**
   * Leaves out absent and empty values.
   */
  public JsonObject toUploadJsonObject() {
    JsonObjectBuilder builder = Json.createObjectBuilder();
    addIfNotEmpty(builder, "url", url);
    addIfNotEmpty(builder, "proxyHost", proxyHost);
    addIfNotEmpty(builder, "proxyPort", proxyPort);
    if (webhookTemplate != null) {
      // Added even when the template's own object comes out empty.
      builder.add("webhookTemplate", webhookTemplate.toUploadJsonObject());
    }
    return builder.build();
  }

  /**
   * Always writes url, proxyHost and proxyPort, using "" for absent values.
   */
  public JsonObject toJsonObject() {
    JsonObjectBuilder builder = Json.createObjectBuilder();
    // For example, a webhook with nothing set gives url, proxyHost and proxyPort all "", and has
    // no webhookTemplate key.
    builder.add("url", url != null ? url : "");
    builder.add("proxyHost", proxyHost != null ? proxyHost : "");
    builder.add("proxyPort", proxyPort != null ? proxyPort : "");
    if (webhookTemplate != null) {
      builder.add("webhookTemplate", webhookTemplate.toJsonObject());
    }
    return builder.build();
  }

  @Override
  public boolean equals(Object obj) {
    // The getClass comparison makes an instance of a subclass unequal to an instance of this
    // class.
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    Webhook other = (Webhook) obj;
    // Delegates to WebhookTemplate.equals for the template, so templates with the same fields
    // count as equal.
    return Objects.equals(url, other.url) && Objects.equals(proxyHost, other.proxyHost)
        && Objects.equals(proxyPort, other.proxyPort) && Objects.equals(webhookTemplate, other.webhookTemplate);
  }

  @Override
  public int hashCode() {
    return Objects.hash(url, proxyHost, proxyPort, webhookTemplate);
  }

  private static void addIfNotEmpty(JsonObjectBuilder builder, String key, String value) {
    if (value != null && !value.isEmpty()) {
      builder.add(key, value);
    }
  }

  private static void putIfNotNull(JSONObject json, String key, String value) throws JSONException {
    if (value != null) {
      json.put(key, value);
    }
  }
}
