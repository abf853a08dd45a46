/*
 * Adds a list of environment names to the base webhook and builds two JSON shapes from it with
 * javax.json. toUploadJsonObject leaves out every missing or empty field. toJsonObject always
 * writes every key, using empty strings, an empty array or a blank template object wherever a
 * value is missing.
 */
package ucd.pacc.model.config;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import ucd.pacc.model.Webhook;

public class ApplicationWebhook extends Webhook {

  private List<String> environments = new ArrayList<>();

  public List<String> getEnvironments() {
    return environments;
  }

  /**
   * Stores the given list reference; null is accepted, and both builders treat it like an empty
   * list.
   */
  public void setEnvironments(List<String> environments) {
    this.environments = environments;
  }

  @Override
  public JsonObject toUploadJsonObject() {
    JsonObjectBuilder builder = Json.createObjectBuilder();

    // url/proxyHost/proxyPort are only included if non-null/non-empty
    if (getUrl() != null && !getUrl().isEmpty()) {
      builder.add("url", getUrl());
    }
    if (getProxyHost() != null && !getProxyHost().isEmpty()) {
      builder.add("proxyHost", getProxyHost());
    }
    if (getProxyPort() != null && !getProxyPort().isEmpty()) {
      builder.add("proxyPort", getProxyPort());
    }

    // environments: only included if present
    if (environments != null && !environments.isEmpty()) {
      JsonArrayBuilder envBuilder = Json.createArrayBuilder();
      for (String env : environments) {
        // A null entry in the list makes add throw NullPointerException.
        envBuilder.add(env);
      }
      builder.add("environments", envBuilder);
    }

    // webhookTemplate: only included if it has a name
    if (getWebhookTemplate() != null && getWebhookTemplate().getName() != null && !getWebhookTemplate().getName().isEmpty()) {
      // The template goes in only when it has a non-empty name, so a template named "" is left out
      // entirely.
      builder.add("webhookTemplate", getWebhookTemplate().toUploadJsonObject());
    }

    return builder.build();
  }

  @Override
  public JsonObject toJsonObject() {
    JsonObjectBuilder builder = Json.createObjectBuilder();

    builder.add("url", getUrl() != null ? getUrl() : "");
    builder.add("proxyHost", getProxyHost() != null ? getProxyHost() : "");
    builder.add("proxyPort", getProxyPort() != null ? getProxyPort() : "");

    JsonArrayBuilder envBuilder = Json.createArrayBuilder();
    if (environments != null) {
      for (String env : environments) {
        envBuilder.add(env);
      }
    }
    builder.add("environments", envBuilder);

    if (getWebhookTemplate() != null) {
      builder.add("webhookTemplate", getWebhookTemplate().toJsonObject());
    } else {
      // A blank template object keeps the key present, so this shape always contains a
      // webhookTemplate object with name, description and type.
      builder.add("webhookTemplate", Json.createObjectBuilder().add("name", "").add("description", "").add("type", ""));
    }

    return builder.build();
  }
}
