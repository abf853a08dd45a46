/*
 * Wraps a deploy server's REST and CLI HTTP endpoints in one class, turning JSON definitions of
 * processes, components, templates, applications, environments, tags, properties and triggers into
 * GET, PUT, POST and DELETE calls, and turning responses back into JSON. Every request goes
 * through the caller-supplied CloseableHttpClient to a URL built by joinUrl from the base URL, and
 * each response is closed in a try-with-resources block. Most non-2xx statuses become IOExceptions
 * whose text comes from getMessage or extractErrorMessage. The component, template and application
 * uploads first query the server and choose create or update from the answer. The environment and
 * trigger syncs chain several of these calls and turn names into server ids through
 * resolveEntityId.
 */
package ucd.pacc.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.download.ProcessDataHandler;
import ucd.pacc.model.Team;
import ucd.pacc.model.config.DeploymentTrigger;
import ucd.pacc.model.config.Property;
import ucd.pacc.parser.BadRootActivityException;
import ucd.pacc.parser.ParseException;

/**
 * Its only state is the client and base URL set in the constructor, so one instance can issue any
 * sequence of calls; the one static it writes is ProcessDataHandler.shouldHandleConfiguration.
 */
public class DeployServerApi
{
  
  /**
   * Charset used to decode a response body whose Content-Type carries no charset parameter; only
   * getEntityReader and getTextPlainEntityReader fall back to it, while most of the JSON getters
   * further down decode as UTF-8 whatever the header says.
   */
  private static final Charset HTTP_DEFAULT_CHARSET = StandardCharsets.ISO_8859_1;

  /**
   * Upper bound, in characters, on how much of a text/plain error body getMessage reads into its
   * buffer; a longer body is cut at this length before trimming.
   */
  static final int MAX_MESSAGE = 255;

  /**
   * Client shared by every request; the constructor makes it non-null, and this class closes only
   * the individual responses, never the client.
   */
  private CloseableHttpClient httpClient;

  /**
   * Server root that joinUrl puts in front of each relative endpoint path; trailing slashes are
   * stripped at each join, so a base of "srv/" and a base of "srv" give the same URLs.
   */
  private String baseUrl;

  public DeployServerApi(CloseableHttpClient httpClient, String baseUrl)
  {
    // Rejecting nulls here lets every method use the client and base URL without further checks.
    this.httpClient = Objects.requireNonNull(httpClient);
    this.baseUrl = Objects.requireNonNull(baseUrl);
  }

  /**
   * Fetches an application process, trying the /export endpoint first; any IOException from it,
   * including a non-2xx status or a missing body, switches to the versioned endpoint. A
   * ParseException from a malformed rootActivity is not caught and leaves from the first call. An
   * empty result means the response had no rootActivity key.
   */
  public Optional<JsonObject> getApplicationProcess(UUID id, int version) throws IOException,
  ParseException
  {
    try {
      return getProcess("rest/deploy/applicationProcess/%s/export", id);
    } catch (IOException e ) {
      // the /export call failed; fall back to the versioned endpoint
     ProcessDataHandler.shouldHandleConfiguration = false;
      
      // The retry fills the %d slot with version; an IOException here is not caught and leaves the
      // method with the shared flag already set to false, and the flag stays false for the rest of
      // the run whether or not this call succeeds.
      return getProcess("rest/deploy/applicationProcess/%s/%d", id, version);
      
    }
  }

  /**
   * Same export-then-versioned sequence as getApplicationProcess, against the component process
   * endpoints, with the same uncaught ParseException from the first call.
   */
  public Optional<JsonObject> getComponentProcess(UUID id, int version) throws IOException,
  ParseException
  {
    try {
      return getProcess("rest/deploy/componentProcess/%s/export", id);
    } catch (IOException e ) {
      // Cleared before the retry, so the shared flag records that the versioned endpoint was used
      // even if the retry then fails as well.
      ProcessDataHandler.shouldHandleConfiguration = false;
      return getProcess("rest/deploy/componentProcess/%s/%d", id, version);
    }
    
  }

  /**
   * Generic process getter for any process type (uses /rest/process endpoint)
   * Returns the process definition if it already exists on the server.
   * 
   * @param id The UUID of the process
   * @param version The version of the process
   * @return Optional containing the process definition if found, empty otherwise
   * @throws IOException If the HTTP request fails
   * @throws ParseException If parsing fails
   */
  public Optional<JsonObject> getGenericProcess(UUID id, int version) throws IOException,
  ParseException
  {
    // Unlike the other process getters, this one tries the versioned endpoint first; an
    // IOException from it propagates instead of falling back, and only an empty result, meaning no
    // rootActivity, leads to the /export call at the end.
    Optional<JsonObject> processOptional = getProcess("rest/process/%s/%d", id, version);
    if (processOptional.isPresent()) {
      JsonObject jsonObject = processOptional.get();

      // When the process names a notification scheme, the id is swapped for the scheme's name, so
      // the returned JSON carries the name in place of the id.
      if (jsonObject.containsKey("notificationSchemeId")) {
        String notificationSchemeId = jsonObject.getString("notificationSchemeId");

        // Replace id with name
        String notificationSchemeName = "";
       // One extra GET of the full scheme list; when no scheme has this id, the name stays empty
       // and the id text is replaced by an empty string.
       Optional<String> schemeNameOptional = getNotificationSchemeNameFromId(notificationSchemeId);
       if(schemeNameOptional.isPresent()) {
         notificationSchemeName = schemeNameOptional.get();
        }
       
       String jsonString;
        // Serialize JsonObject to a JSON string
        try (Writer writer = new StringWriter()) {
          // Serializes the whole process so the id can be replaced with a plain string operation.
          Json.createWriter(writer).write(jsonObject);
          jsonString = writer.toString();
        }
        // String.replace swaps every occurrence of the id text anywhere in the serialized JSON,
        // not only the notificationSchemeId value; with id "abc" and name "Mail",
        // "notificationSchemeId":"abc" becomes "notificationSchemeId":"Mail".
        jsonString = jsonString.replace(notificationSchemeId, notificationSchemeName);
        //JSON string back into a new JsonObject
        JsonReader reader = Json.createReader(new StringReader(jsonString));
        // Re-parses the edited text into a fresh JsonObject, which is what the caller receives
        // instead of the server's object.
        return Optional.of(reader.readObject());
      }
      return Optional.of(jsonObject);
    }
    // Fallback to /export when the versioned endpoint returned no process
    return getProcess("rest/process/%s/export", id);
  }
  
  /**
   * External approval processes are standalone process definitions and are
   * exported using the dedicated external approval process export endpoint.
   */
  public Optional<JsonObject> getExternalApprovalProcess(UUID id, int version) throws IOException,
  ParseException
  {
    // The version argument is not used; this endpoint takes only the id, through the two-argument
    // getProcess.
    return getProcess("rest/externalApprovalProcess/%s/export", id);
  }

  /**
   * Fills urlTemplate with id for %s and version for %d, in that order, so "rest/process/%s/%d"
   * with version 3 gives "rest/process/<id>/3"; a template with no %d ignores the version, since
   * String.format ignores extra arguments.
   */
  private Optional<JsonObject> getProcess(String urlTemplate, UUID id, int version)
      throws IOException, ParseException
  {
    // A null id would otherwise be formatted as the text "null" into the URL and sent to the
    // server.
    Objects.requireNonNull(id);
    String url = joinUrl(String.format(urlTemplate, id, version));
    return getProcessFromServer(url);
  }

  /**
   * Looks up a notification scheme's name by exact id by downloading the whole scheme list and
   * scanning it in server order; the first match wins. A non-2xx status throws IOException, while
   * a body Jettison cannot read as an array, or an entry missing id or name, only prints the
   * JSONException and gives empty.
   */
  public Optional<String> getNotificationSchemeNameFromId(String notificationSchemeId) throws IOException{
    String url = joinUrl("rest/notification/notificationScheme");
    String responseBody = null;
    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");

    try(CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();

      if (!isSuccessStatus(status)) {
        throw new IOException(
            String.format("GET failed: url={%s} status=%d", url, status));
      }
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        responseBody = EntityUtils.toString(entity); // this is JSON text

      }
      try{
        JSONArray jsonArray = new JSONArray(responseBody);
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject scheme = jsonArray.getJSONObject(i);
          // Case-sensitive id comparison; an entry without an "id" throws JSONException, which
          // ends the whole scan with empty even if a later entry would have matched.
          if (scheme.getString("id").equals(notificationSchemeId)) {
            return Optional.of(scheme.getString("name"));
          }
        }
      }catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return Optional.empty();
  }
  /**
   * Reverse of getNotificationSchemeNameFromId with the same GET and scan, but it matches the name
   * case-insensitively and returns the first matching id, so "mail" finds a scheme named "Mail".
   */
  public Optional<String> getNotificationSchemeIdFromName(String notificationSchemeName) throws IOException{
    String url = joinUrl("rest/notification/notificationScheme");
    String responseBody = null;
    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");

    try(CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();

      if (!isSuccessStatus(status)) {
        throw new IOException(
            String.format("GET failed: url={%s} status=%d", url, status));
      }
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        responseBody = EntityUtils.toString(entity); // this is JSON text

      }
      try{
        JSONArray jsonArray = new JSONArray(responseBody);
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject scheme = jsonArray.getJSONObject(i);
          // Because of equalsIgnoreCase, two schemes whose names differ only in case both resolve
          // to whichever comes first in the server's list.
          if (scheme.getString("name").equalsIgnoreCase(notificationSchemeName)) {
            return Optional.of(scheme.getString("id"));
          }
        }
      }catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return Optional.empty();
  }

  /**
   * Single-slot variant for templates that contain only %s, such as the /export paths.
   */
  private Optional<JsonObject> getProcess(String urlTemplate, UUID id) throws IOException, ParseException
  {
    Objects.requireNonNull(id);
    String url = joinUrl(String.format(urlTemplate, id));
    return getProcessFromServer(url);
  }


  /**
   * Shared GET path for every process getter: a non-2xx status and a missing body both throw
   * IOException, which is what lets getApplicationProcess and getComponentProcess fall back; a
   * readable body goes to extractRootActivity, whose empty result means there was no rootActivity
   * key.
   */
  private Optional<JsonObject> getProcessFromServer(String url) throws IOException,
  ParseException
  {
    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");
    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        throw new IOException(String.format("GET failed: url={%s} status=%d", url, status));
      }
      // Decodes with the response's declared charset, falling back to ISO-8859-1 when none is
      // given.
      Optional<BufferedReader> reader = getEntityReader(response);
      if (!reader.isPresent()) {
        throw new IOException(String.format("GET returned no entity: url={%s} status=%d", url,
            status));
      }
      // Closing the reader closes the entity stream before the response itself is closed.
      try (BufferedReader in = reader.get()) {
        return extractRootActivity(in);
      }
    }
  }


  /**
   * Imports the full process through the CLI endpoint keyed by its "application" name and lets the
   * server upgrade an existing process. Any exception, such as a missing or non-string
   * "application" key or a failed POST, is swallowed, and the method falls back to saving only
   * rootActivity under the process id. Only the fallback's own IOException reaches the caller.
   */
  public void putApplicationProcess(UUID id, int version, JsonObject object) throws IOException
  {
    try {
      String applicationName = object.getString("application");
      // URLEncoder uses form-style query encoding, so "My App" is sent as "My+App".
      postProcess(String.format("cli/applicationProcess/import?application=%s&processUpgradeType=UPGRADE_IF_EXISTS",
          URLEncoder.encode(applicationName, "UTF-8")), object);
    } catch (Exception e) {
      // The fallback needs a rootActivity object; without one, getJsonObject returns null and
      // putProcess rejects it with NullPointerException.
      JsonObject json = object.getJsonObject("rootActivity");
      // The applicationProcessVersion header carries version - 1, as computed in the five-argument
      // putProcess.
      putProcess("rest/deploy/applicationProcess/%s/saveActivities", "applicationProcessVersion", id, version, json);
    }
    

  }

  /**
   * Template processes skip the CLI import and go straight to saveActivities; the input may be
   * either a full export with a rootActivity key or the activity graph itself.
   */
  public void putApplicationTemplateProcess(UUID id, int version, JsonObject object) throws IOException
  {
    // Handle both direct JSON structure and rootActivity wrapped structure
    JsonObject rootActivity;
    // containsKey decides the shape: a full export is unwrapped, and anything else is sent
    // unchanged, so an object with no rootActivity key is sent as if it were the graph.
    if (object.containsKey("rootActivity")) {
      rootActivity = object.getJsonObject("rootActivity");
    } else {
      rootActivity = object;
    }
    putProcess("rest/deploy/applicationProcess/%s/saveActivities", "applicationProcessVersion", id, version, rootActivity);
  }
  
  /**
   * Component counterpart of putApplicationProcess: a CLI import keyed by the "component" name,
   * falling back on any exception to uploading rootActivity with a componentProcessVersion header.
   */
  public void putComponentProcess(UUID id, int version, JsonObject object) throws IOException
  {
    try {
      String componentName = object.getString("component");
      postProcess(String.format("cli/componentProcess/import?component=%s&processUpgradeType=UPGRADE_IF_EXISTS",
          URLEncoder.encode(componentName, "UTF-8")), object);
    } catch (Exception e) {
      JsonObject json = object.getJsonObject("rootActivity");
      putProcess("rest/deploy/componentProcess/%s/saveActivities", "componentProcessVersion", id, version,
          json);
    }
  }
  /**
   * Component template counterpart of putApplicationTemplateProcess, accepting either a wrapped
   * export or a bare activity graph and always using saveActivities.
   */
  public void putComponentTemplateProcess(UUID id, int version, JsonObject object) throws IOException
  {
    JsonObject rootActivity;
    if (object.containsKey("rootActivity")) {
      rootActivity = object.getJsonObject("rootActivity");
    } else {
      rootActivity = object;
    }
    putProcess("rest/deploy/componentProcess/%s/saveActivities", "componentProcessVersion", id, version, rootActivity);
  }
  
  /**
   * Generic process updater for any process type.
   * Imports the complete process through the CLI endpoint and then updates the
   * notification scheme; falls back to uploading the activities on failure.
   * 
   * @param id The UUID of the process
   * @param version The version of the process
   * @param object The complete process definition
   * @throws IOException If the HTTP request fails
   */
  public void putGenericProcess(UUID id, int version, JsonObject object) throws IOException
  {
    try {
      // The whole definition goes to the CLI import with disposition=update; the notification
      // scheme is sent in a separate request only after this one succeeds.
      putProcess( "cli/process/import?disposition=update", object);
      // Only objects carrying notificationSchemeId get the second request; its body holds name,
      // existingId (the id argument) and the scheme value as given. A missing "name" makes the
      // builder throw NullPointerException, which lands in the catch below like any other failure.
      if (object.containsKey("notificationSchemeId")) {
        // Only extract metadata fields needed for notification update
        JsonObjectBuilder notificationObjectBuilder = Json.createObjectBuilder()
            .add("name", object.get("name"))
            .add("existingId",id.toString())
            .add("notificationSchemeId",object.get("notificationSchemeId"));

// Optional metadata
        if (object.containsKey("description")) {
          notificationObjectBuilder.add("description", object.get("description"));
        }

        uploadNotificationData(notificationObjectBuilder.build());
      }

    }catch (Exception e){
      // Any failure in either request, not only an IOException, is printed and followed by the
      // activities upload, so the import may already have been applied when this branch runs.
      e.printStackTrace();
      JsonObject json = object.getJsonObject("rootActivity");
      // This PUT carries the processVersion header with version - 1; a missing rootActivity makes
      // putProcess throw NullPointerException.
      putProcess("rest/process/%s/activities", "processVersion", id, version, json);
    }

  }

  /**
   * External approval process updates require a dedicated payload and endpoints.
   * We upload activities first, then update basic properties through CLI.
   */
  public void putExternalApprovalProcess(UUID id, int version, JsonObject object) throws IOException
  {
    JsonObject rootActivity;
    // Accepts a wrapped export or the bare graph, the same way as the template putters.
    if (object.containsKey("rootActivity")) {
      rootActivity = object.getJsonObject("rootActivity");
    } else {
      rootActivity = object;
    }

    // Copies the graph's top-level entries into a new builder; nested values are carried over
    // unchanged.
    JsonObjectBuilder activityPayload = Json.createObjectBuilder();
    for (Map.Entry<String, JsonValue> entry : rootActivity.entrySet()) {
      activityPayload.add(entry.getKey(), entry.getValue());
    }

    // Activities go first; if this PUT throws, the basic settings below are never sent.
    putProcess("rest/externalApprovalProcess/%s/activities", "processVersion", id, version,
        activityPayload.build());

    // Takes the full object rather than the graph, because name, description, propDefs,
    // teamMappings and workingDir are read from its top level.
    updateExternalApprovalBasicSettings(id, object);
  }

  /**
   * Builds a settings body from whichever of name, description, propDefs, teamMappings and
   * workingDir are present, then PUTs it to the CLI update endpoint that names the process in its
   * query. Absent keys are left out of the body rather than sent empty.
   */
  private void updateExternalApprovalBasicSettings(UUID id, JsonObject object) throws IOException
  {
    JsonObjectBuilder settingsBuilder = Json.createObjectBuilder();

    if (object.containsKey("name")) {
      settingsBuilder.add("name", object.get("name"));
    }
    if (object.containsKey("description")) {
      settingsBuilder.add("description", object.get("description"));
    }
    if (object.containsKey("propDefs")) {
      settingsBuilder.add("propDefs", object.get("propDefs"));
    }
    if (object.containsKey("teamMappings")) {
      settingsBuilder.add("teamMappings",
          normalizeExternalApprovalTeamMappings(object.getJsonArray("teamMappings")));
    }

    // workingDir may come from a top-level string or from a properties entry; extractWorkingDir
    // decides which.
    extractWorkingDir(object).ifPresent(dir -> settingsBuilder.add("workingDir", dir));

    // Without a name, the id's string form is used in the query instead.
    String processName = object.containsKey("name") ? object.getString("name") : id.toString();
    // URLEncoder encodes a space as "+", matching the form-style query encoding used elsewhere in
    // this class.
    String settingsUrl = String.format(
        "cli/externalApprovalProcess/update?externalApprovalProcess=%s",
        URLEncoder.encode(processName, "UTF-8"));
    // Goes through the two-argument putProcess, so no version header is sent.
    putProcess(settingsUrl, settingsBuilder.build());
  }

  /**
   * Looks for a working directory in two places, in this order: a top-level "workingDir" holding a
   * JSON string, then the first object in the "properties" array whose name is "workingDir" and
   * whose value is a string. A non-string top-level workingDir is passed over in favour of the
   * properties search; nothing found gives empty.
   */
  private Optional<String> extractWorkingDir(JsonObject object)
  {
    if (object.containsKey("workingDir") &&
        object.get("workingDir").getValueType() == JsonValue.ValueType.STRING) {
      return Optional.of(object.getString("workingDir"));
    }
    // A missing or non-array properties key ends the search.
    if (!object.containsKey("properties") ||
        object.get("properties").getValueType() != JsonValue.ValueType.ARRAY) {
      return Optional.empty();
    }

    JsonArray properties = object.getJsonArray("properties");
    for (JsonValue value : properties) {
      // Non-object array entries cannot carry a name and value pair, so they are passed over.
      if (value.getValueType() != JsonValue.ValueType.OBJECT) {
        continue;
      }
      JsonObject property = (JsonObject) value;
      // Entries lacking name or value are skipped before reading them, so the getString calls
      // below never meet a missing key.
      if (!property.containsKey("name") || !property.containsKey("value")) {
        continue;
      }
      // A non-string name reads as "" and so never matches.
      String name = property.getString("name", "");
      // For example {"properties":[{"name":"workingDir","value":"/opt/x"}]} yields "/opt/x", while
      // the same entry with a numeric value is passed over.
      if ("workingDir".equals(name) &&
          property.get("value").getValueType() == JsonValue.ValueType.STRING) {
        return Optional.of(property.getString("value"));
      }
    }
    return Optional.empty();
  }

  /**
   * Rewrites each team mapping into the resourceRoleId, resourceRoleLabel, teamId and teamLabel
   * shape, keeping only those four keys and dropping non-object entries. A role key wins over its
   * type counterpart when both exist; {"resourceTypeId":"r1","teamLabel":"Ops","extra":1} becomes
   * {"resourceRoleId":"r1","teamLabel":"Ops"}.
   */
  private JsonArray normalizeExternalApprovalTeamMappings(JsonArray rawMappings)
  {
    JsonArrayBuilder mappings = Json.createArrayBuilder();
    for (JsonValue value : rawMappings) {
      if (value.getValueType() != JsonValue.ValueType.OBJECT) {
        continue;
      }
      JsonObject item = (JsonObject) value;
      JsonObjectBuilder mapping = Json.createObjectBuilder();

      if (item.containsKey("resourceRoleId")) {
        mapping.add("resourceRoleId", item.get("resourceRoleId"));
      } else if (item.containsKey("resourceTypeId")) {
        mapping.add("resourceRoleId", item.get("resourceTypeId"));
      }

      if (item.containsKey("resourceRoleLabel")) {
        mapping.add("resourceRoleLabel", item.get("resourceRoleLabel"));
      } else if (item.containsKey("resourceTypeName")) {
        mapping.add("resourceRoleLabel", item.get("resourceTypeName"));
      }

      if (item.containsKey("teamId")) {
        mapping.add("teamId", item.get("teamId"));
      }
      if (item.containsKey("teamLabel")) {
        mapping.add("teamLabel", item.get("teamLabel"));
      }

      // An object entry with none of the four keys still adds an empty object, so the output has
      // one element per object entry in the input.
      mappings.add(mapping.build());
    }
    return mappings.build();
  }



  /**
   * PUTs the notification metadata built in putGenericProcess to the plain rest/process path, with
   * no version header.
   */
  private void uploadNotificationData(JsonObject json) throws IOException
  {
    String url = joinUrl("rest/process");
    JsonEntity entity = new JsonEntity(json);
    HttpPut httpPut = new HttpPut(url);
    httpPut.setEntity(entity);
    uploadProcessInServer(httpPut, url);
  }

  /**
   * POST used by the CLI import calls; failures go through uploadProcessInServer.
   */
  private void postProcess(String urlPath, JsonObject json) throws IOException
  {
    String url = joinUrl(urlPath);
    JsonEntity entity = new JsonEntity(json);
    HttpPost httpPost = new HttpPost(url);
    httpPost.setEntity(entity);
    uploadProcessInServer(httpPost, url);
  }

  /**
   * PUT with no version header, for endpoints that name their target in the path or query instead.
   */
  private void putProcess(String urlPath, JsonObject json) throws IOException
  {
    String url = joinUrl(urlPath);
    JsonEntity entity = new JsonEntity(json);
    HttpPut httpPut = new HttpPut(url);
    httpPut.setEntity(entity);
    uploadProcessInServer(httpPut, url);
  }

  /**
   * PUT for the versioned activity endpoints: the header value is one less than the given version,
   * floored at -1. Version 5 sends 4, version 0 sends -1, and version -7 also sends -1. The URL
   * template gets id for %s and the unreduced version for %d.
   */
  private void putProcess(String urlTemplate, String versionHeader, UUID id, int version,
      JsonObject object) throws IOException
  {
    // All four arguments are required; a null object or header name fails here with
    // NullPointerException before any request is made.
    Objects.requireNonNull(urlTemplate);
    Objects.requireNonNull(versionHeader);
    Objects.requireNonNull(id);
    Objects.requireNonNull(object);

    int headerVersion = Math.max(-1, version - 1);
    String url = joinUrl(String.format(urlTemplate, id, version));
    JsonEntity entity = new JsonEntity(object);
    HttpPut httpPut = new HttpPut(url);
    httpPut.setEntity(entity);
    httpPut.addHeader(versionHeader, String.valueOf(headerVersion));
    uploadProcessInServer(httpPut, url);
  }


  /**
   * Runs a body-carrying request and turns any non-2xx status into an IOException, adding the
   * server's message only when the body is text/plain and not blank. The try-with-resources closes
   * the response on every path, so a successful upload's body is never read.
   */
  private void uploadProcessInServer(HttpEntityEnclosingRequestBase httpMethod, String url)
      throws IOException
  {
    try (CloseableHttpResponse response = httpClient.execute(httpMethod)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        Optional<String> message = getMessage(response);
        if (message.isPresent()) {
          // The message is also echoed to standard output before the exception is thrown.
          System.out.println("[ERROR] message "+ message);
          throw new IOException(String.format("PUT failed: url={%s} status=%d message={%s}", url, status,
              message.get()));
        } else {
          throw new IOException(String.format("PUT failed: url={%s} status=%d", url, status));
        }
      }
    }
  }

  /**
   * Appends suffix to the base URL after removing every trailing slash from the base, so exactly
   * one slash joins them: base "srv//" and suffix "rest/x" give "srv/rest/x". The suffix is left
   * as is, so a leading slash in it gives a double slash.
   */
  private String joinUrl(String suffix)
  {
    String base = this.baseUrl;
    while (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }
    return base + "/" + suffix;
  }

  /**
   * Wraps the entity stream in a reader decoded with the Content-Type charset;
   * ContentType.getOrDefault supplies a type when the header is absent, and a missing charset
   * falls back to HTTP_DEFAULT_CHARSET. The result is empty when the response has no entity, and
   * the caller must close the returned reader.
   */
  private Optional<BufferedReader> getEntityReader(HttpResponse response)
      throws IOException
  {
    Optional<HttpEntity> entity = Optional.ofNullable(response.getEntity());
    if (!entity.isPresent()) {
      return Optional.empty();
    }
    // Optional.map turns a null charset into empty, which is what lets orElse apply the default.
    Charset entityCharset = entity.map(ContentType::getOrDefault).map(ContentType::getCharset)
        .orElse(HTTP_DEFAULT_CHARSET);
    return Optional.of(new BufferedReader(
        new InputStreamReader(entity.get().getContent(), entityCharset)));
  }

  /**
   * Reads at most MAX_MESSAGE characters of a text/plain error body and trims them; a body of
   * another type, a missing entity or blank text gives empty, so the caller reports the status
   * alone.
   */
  private Optional<String> getMessage(HttpResponse response) throws IOException
  {
    Optional<BufferedReader> reader = getTextPlainEntityReader(response);
    if (!reader.isPresent()) {
      return Optional.empty();
    }
    try (BufferedReader r = reader.get()) {
      char[] buffer = new char[MAX_MESSAGE];
      int total = 0;
      int remaining = buffer.length;
      int n;
      // Read up to MAX_MESSAGE characters of the response body
      while (remaining > 0 && (n = r.read(buffer, total, remaining)) != -1) {
        // read may return fewer characters than asked, so total advances and remaining shrinks
        // until the buffer is full or the stream ends; a 300-character body stops after 255 and
        // the rest is left unread.
        total += n;
        remaining -= n;
      }
      // Only the filled part of the buffer becomes the string, and trim makes an all-whitespace
      // body count as empty.
      String message = new String(buffer, 0, total).trim();
      if (message.isEmpty()) {
        return Optional.empty();
      }
      return Optional.of(message);
    }
  }

  /**
   * Same as getEntityReader but only for text/plain bodies, comparing the MIME type
   * case-insensitively; any other type gives empty without touching the stream.
   */
  private Optional<BufferedReader> getTextPlainEntityReader(HttpResponse response)
      throws IOException
  {
    Optional<HttpEntity> entity = Optional.ofNullable(response.getEntity());
    if (!entity.isPresent()) {
      return Optional.empty();
    }
    Optional<ContentType> contentType = entity.map(ContentType::getOrDefault);
    boolean isTextPlain = contentType.map(ContentType::getMimeType)
        .filter(mt -> mt.equalsIgnoreCase(ContentType.TEXT_PLAIN.getMimeType()))
        .isPresent();
    if (!isTextPlain) {
      return Optional.empty();
    }
    Charset entityCharset = contentType.map(ContentType::getCharset)
        .orElse(HTTP_DEFAULT_CHARSET);
    return Optional.of(new BufferedReader(
        new InputStreamReader(entity.get().getContent(), entityCharset)));
  }

  /**
   * Accepts exactly 200 through 299; callers that also treat 304 or 404 specially test those codes
   * before calling this.
   */
  private boolean isSuccessStatus(int status)
  {
    return (status >= 200 && status < 300);
  }

  /**
   * Parses the body as a JSON object and requires rootActivity to be an object whose "type" is the
   * string "graph"; each violation throws BadRootActivityException with its own message, while a
   * missing rootActivity gives empty. On success the result is the top-level object with
   * rootActivity flattened into it.
   */
  private Optional<JsonObject> extractRootActivity(Reader reader) throws ParseException
  {
    // A body that is not a JSON object fails here with the JSON library's own exception rather
    // than a ParseException.
    JsonObject json = Json.createReader(reader).readObject();
    JsonValue rootValue = json.get("rootActivity");
    if (rootValue == null) {
      return Optional.empty();
    }
    if (!(rootValue instanceof JsonObject)) {
      throw new BadRootActivityException(Optional.empty(), "'rootActivity' is not an object value");
    }
    JsonObject root = (JsonObject) rootValue;
    JsonValue typeValue = root.get("type");
    if (typeValue == null) {
      throw new BadRootActivityException(Optional.empty(),
          "'rootActivity' does not appear to be process: 'type' not found");
    }
    if (!(typeValue instanceof JsonString)) {
      throw new BadRootActivityException(Optional.empty(),
          "'rootActivity' does not appear to be process: 'type' is not a string value");
    }
    String type = ((JsonString) typeValue).getString();
    // The comparison is case-sensitive, so "Graph" is rejected.
    if (!type.equals("graph")) {
      throw new BadRootActivityException(Optional.empty(),
          "'rootActivity' does not appear to be process: 'type' is not 'graph': type=" + type);
    }
    // Build new json object.
    JsonObjectBuilder builder = Json.createObjectBuilder();
    // Top-level keys are copied in order, and rootActivity's entries take the rootActivity key's
    // place; since JsonObjectBuilder.add replaces an existing name, a key both at top level and
    // inside rootActivity keeps whichever was added last.
    // {"name":"p","rootActivity":{"type":"graph","children":[]}} becomes
    // {"name":"p","type":"graph","children":[]}.
    for (Map.Entry<String, JsonValue> entry : json.entrySet()) {
      if(entry.getKey().equals("rootActivity") ) {
        // Add entries from rootActivity
        for(Map.Entry<String, JsonValue> rootEntry : root.entrySet()) {
          builder.add(rootEntry.getKey(), rootEntry.getValue());
        }
      } else {
        builder.add(entry.getKey(), entry.getValue());
      }
    }
    return Optional.of(builder.build());
  }

  /**
   * Fetches a component export from the deploy server.
   * Uses the CLI endpoint: /cli/component/export?component=<name>
   * 
   * @param componentName The name of the component to fetch
   * @return Optional containing the component JSON if found
   * @throws IOException If the HTTP request fails
   */
  public Optional<JsonObject> getComponent(String componentName) throws IOException
  {
    // URLEncoder encodes the name as a form-style query value, so a space becomes "+".
    String url = joinUrl(String.format("cli/component/export?component=%s",
        java.net.URLEncoder.encode(componentName, "UTF-8")));
    
    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");
    
    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();
      
      if (status == 404) {
        // Component doesn't exist
        return Optional.empty();
      }
      
      // Only 404 means the component is absent; any other failure throws here, so uploadComponent
      // and addComponentToApplication stop with this exception instead of treating the component
      // as missing.
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ? 
            EntityUtils.toString(response.getEntity()) : "No response body";
        String userFriendlyError = extractErrorMessage(errorResponse);
        throw new IOException(String.format(
            "Component download failed (HTTP %d)%n%s", status, userFriendlyError));
      }
      
      HttpEntity entity = response.getEntity();
      if (entity == null) {
        return Optional.empty();
      }
      
      // Decoded as UTF-8 regardless of any charset in the Content-Type header, unlike the process
      // getters.
      try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
        return Optional.of(Json.createReader(reader).readObject());
      }
    }
  }

  /**
   * Fetches a component template-compatible export from the deploy server.
   * Uses the CLI endpoint: /cli/componentTemplate/export?componentTemplate=<name>
   *
   * @param componentTemplateName The name of the component template to fetch
   * @return Optional containing the component template JSON if found
   * @throws IOException If the HTTP request fails
   */
  public Optional<JsonObject> getComponentTemplate(String componentTemplateName) throws IOException
  {
    // Same fetch rules as getComponent for the component template export endpoint: 404 and a
    // missing body give empty, any other non-2xx status throws with extractErrorMessage's text.
    String url = joinUrl(String.format("cli/componentTemplate/export?componentTemplate=%s",
        java.net.URLEncoder.encode(componentTemplateName, "UTF-8")));

    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();

      if (status == 404) {
        return Optional.empty();
      }

      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        String userFriendlyError = extractErrorMessage(errorResponse);
        throw new IOException(String.format(
            "Component template download failed (HTTP %d)%n%s", status, userFriendlyError));
      }

      HttpEntity entity = response.getEntity();
      if (entity == null) {
        return Optional.empty();
      }

      try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
        return Optional.of(Json.createReader(reader).readObject());
      }
    }
  }

  /**
   * Fetches metadata for a component template using server REST endpoint:
   * /rest/deploy/componentTemplate/
   *
   * @param componentTemplateName The name of the component template
   * @return Optional containing template metadata JSON when found
   * @throws IOException If the HTTP request fails
   */
  public Optional<JsonObject> getComponentTemplateInfo(String componentTemplateName) throws IOException
  {
    if (componentTemplateName == null || componentTemplateName.isEmpty()) {
      throw new IllegalArgumentException("componentTemplateName must not be null or empty");
    }

    // The endpoint returns every template, so the match by name happens here on the client.
    String url = joinUrl("rest/deploy/componentTemplate/");
    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();
      if (status == 404) {
        return Optional.empty();
      }

      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        throw new IOException("Failed to fetch component template info (HTTP " +
            status + "): " + errorResponse);
      }

      HttpEntity entity = response.getEntity();
      if (entity == null) {
        return Optional.empty();
      }

      try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
        // The body must be a JSON array; an object body makes readArray throw.
        JsonArray templates = Json.createReader(reader).readArray();
        for (int i = 0; i < templates.size(); i++) {
          JsonObject template = templates.getJsonObject(i);
          if (template == null) {
            continue;
          }
          // Exact, case-sensitive match on "name", with "" for entries lacking it; since an empty
          // name is rejected at the top, a nameless entry never matches. The first match in server
          // order is returned.
          if (componentTemplateName.equals(template.getString("name", ""))) {
            return Optional.of(template);
          }
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Uploads (imports) a component to the deploy server.
   * Automatically detects if component exists and uses appropriate disposition:
   * - "create" if component doesn't exist
   * - "update" if component already exists
   * 
   * Uses the CLI endpoint: /cli/component/import?disposition=<create|update>
   * 
   * @param componentJson The component JSON to upload
   * @throws IOException If the HTTP request fails
   * @throws URISyntaxException If URI construction fails
   */
  public void uploadComponent(JsonObject componentJson) throws IOException, URISyntaxException
  {
    // "name" must be present as a string, or getString throws before any request is made.
    String componentName = componentJson.getString("name");
    
    // Check if component already exists
    Optional<JsonObject> existingComponent = getComponent(componentName);
    // Only an empty answer from getComponent, meaning a 404 or a missing body, leads to "create".
    String disposition = existingComponent.isPresent() ? "update" : "create";
    
    System.out.printf("%s component: %s%n", 
        disposition.equals("update") ? "Updating" : "Creating", componentName);
    
    // URIBuilder encodes the disposition parameter itself.
    URI uri = new URIBuilder(joinUrl("cli/component/import"))
        .addParameter("disposition", disposition)
        .build();
    
    HttpPut httpPut = new HttpPut(uri);
    httpPut.addHeader("Accept", "application/json");
    // The object's toString is its JSON text, sent with the application/json content type.
    httpPut.setEntity(new StringEntity(componentJson.toString(), ContentType.APPLICATION_JSON));
    
    try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
      int status = response.getStatusLine().getStatusCode();
      
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ? 
            EntityUtils.toString(response.getEntity()) : "No response body";
        
        // Extract user-friendly error message from server response
        String userFriendlyError = extractErrorMessage(errorResponse);
        throw new IOException(String.format(
            "Component upload failed (HTTP %d)%n%s", status, userFriendlyError));
      }
    }
  }

  /**
   * Component template version of uploadComponent: getComponentTemplate's answer picks the create
   * or update disposition for the CLI import, and a failed PUT throws with extractErrorMessage's
   * text.
   */
  public void uploadComponentTemplate(JsonObject componentTemplateJson) throws IOException, URISyntaxException
  {
    String templateName = componentTemplateJson.getString("name");
    Optional<JsonObject> existingTemplate = getComponentTemplate(templateName);
    String disposition = existingTemplate.isPresent() ? "update" : "create";

    System.out.printf("%s component template: %s%n",
        disposition.equals("update") ? "Updating" : "Creating", templateName);

    URI uri = new URIBuilder(joinUrl("cli/componentTemplate/import"))
        .addParameter("disposition", disposition)
        .build();

    HttpPut httpPut = new HttpPut(uri);
    httpPut.addHeader("Accept", "application/json");
    httpPut.setEntity(new StringEntity(componentTemplateJson.toString(), ContentType.APPLICATION_JSON));

    try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
      int status = response.getStatusLine().getStatusCode();

      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        String userFriendlyError = extractErrorMessage(errorResponse);
        throw new IOException(String.format(
            "Component template upload failed (HTTP %d)%n%s", status, userFriendlyError));
      }
    }
  }

  /**
   * Uploads (creates or updates) a resource template.
   * Performs upsert logic: attempts to get existing template first.
   * 
   * @param resourceTemplateJson The resource template JSON to upload
   * @throws IOException If an I/O error occurs
   * @throws URISyntaxException If the URL is malformed
   */
  public void uploadResourceTemplate(JsonObject resourceTemplateJson) throws IOException, URISyntaxException
  {
    String templateName = resourceTemplateJson.getString("name");
    // A fetch failure other than 404 throws here, so no write is attempted.
    Optional<JsonObject> existingTemplate = getResourceTemplate(templateName);
    
    JsonObject payload;
    String endpoint;
    
    if (existingTemplate.isPresent()) {
        System.out.println("Updating resource template: " + templateName);
        
        // For updates, we need to merge "existingId" into the JSON
        String existingId = existingTemplate.get().getString("id");
        // The update payload starts with existingId from the server's copy, then every key of the
        // input; if the input has its own existingId, that value replaces the first because
        // JsonObjectBuilder.add overwrites a name. Server id "t1" and input {"name":"r"} give
        // {"existingId":"t1","name":"r"}.
        JsonObjectBuilder rebuilt = Json.createObjectBuilder();
        rebuilt.add("existingId", existingId);
        
        // Copy all fields from resourceTemplateJson
        for (String key : resourceTemplateJson.keySet()) {
            rebuilt.add(key, resourceTemplateJson.get(key));
        }
        payload = rebuilt.build();
        // Create and update use different endpoints, both sent as PUT with no query parameters.
        endpoint = "cli/resourceTemplate/update";
    } else {
        System.out.println("Creating resource template: " + templateName);
        payload = resourceTemplateJson;
        endpoint = "cli/resourceTemplate/create";
    }
    
    URI uri = new URIBuilder(joinUrl(endpoint)).build();
    HttpPut httpPut = new HttpPut(uri);
    httpPut.addHeader("Accept", "application/json");
    httpPut.setEntity(new StringEntity(payload.toString(), ContentType.APPLICATION_JSON));
    
    try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
      int status = response.getStatusLine().getStatusCode();
    
      if (!isSuccessStatus(status)) {
          String errorResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
          String userFriendlyError = extractErrorMessage(errorResponse);
          throw new IOException(String.format("Resource template upload failed (HTTP %d)%n%s", status, userFriendlyError));
      }
    }
  }

  /**
   * Fetches a single resource template by name.
   * 
   * @param resourceTemplateName The name of the resource template
   * @return Optional containing the resource template JSON if found
   * @throws IOException If an I/O error occurs
   */
  public Optional<JsonObject> getResourceTemplate(String resourceTemplateName) throws IOException
  {
    // URIBuilder encodes the name into the "template" query parameter; a URISyntaxException is
    // rethrown as IOException so callers deal with one exception type.
    URI uri;
    try {
      uri = new URIBuilder(joinUrl("cli/resourceTemplate"))
          .addParameter("template", resourceTemplateName)
          .build();
    } catch (URISyntaxException e) {
      throw new IOException("Invalid URI for resource template: " + e.getMessage(), e);
    }
    
    HttpGet httpGet = new HttpGet(uri);
    httpGet.addHeader("Accept", "application/json");
    
    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();
      
      if (status == 404) {
          // Template doesn't exist
          return Optional.empty();
      }
      
      if (!isSuccessStatus(status)) {
          String errorResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
          String userFriendlyError = extractErrorMessage(errorResponse);
          throw new IOException(String.format("Resource template fetch failed (HTTP %d)%n%s", status, userFriendlyError));
      }
      
      HttpEntity entity = response.getEntity();
      if (entity == null) {
          return Optional.empty();
      }
      
      try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
          return Optional.of(Json.createReader(reader).readObject());
      }
    }
  }

  /**
   * Creates an additional template property using the template-specific endpoint.
   *
   * @param propSheetDefId The template property sheet definition id
   * @param propertyPayload Property definition payload
   * @throws IOException If the HTTP request fails
   * @throws URISyntaxException If URI construction fails
   */
  public void createTemplateProperty(String propSheetDefId, JsonObject propertyPayload)
      throws IOException, URISyntaxException
  {
    // propSheetDefId goes into the path as given, before URIBuilder parses the string, so
    // characters not allowed in a URI make the constructor throw URISyntaxException.
    URI uri = new URIBuilder(joinUrl(String.format("property/propSheetDef/%s/propDefs", propSheetDefId)))
        .build();

    HttpPut httpPut = new HttpPut(uri);
    httpPut.addHeader("Accept", "application/json");
    httpPut.setEntity(new StringEntity(propertyPayload.toString(), ContentType.APPLICATION_JSON));

    try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
      int status = response.getStatusLine().getStatusCode();

      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        String userFriendlyError = extractErrorMessage(errorResponse);
        throw new IOException(String.format(
            "Template property creation failed (HTTP %d)%n%s",
            status,
            userFriendlyError));
      }
    }
  }

  /**
   * Updates an existing template property using the template-specific endpoint.
   *
   * @param propSheetDefId The template property sheet definition id
   * @param propName The existing property name
   * @param propertyPayload Property definition payload
   * @throws IOException If the HTTP request fails
   * @throws URISyntaxException If URI construction fails
   */
  public void updateTemplatePropertyDef(String propSheetDefId, String propName, JsonObject propertyPayload)
      throws IOException, URISyntaxException
  {
    // Both propSheetDefId and propName are placed in the path unencoded, so they must already be
    // valid URI path text.
    URI uri = new URIBuilder(joinUrl(String.format("property/propSheetDef/%s/propDefs/%s", propSheetDefId, propName)))
        .build();

    HttpPut httpPut = new HttpPut(uri);
    httpPut.addHeader("Accept", "application/json");
    httpPut.setEntity(new StringEntity(propertyPayload.toString(), ContentType.APPLICATION_JSON));

    try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
      int status = response.getStatusLine().getStatusCode();
      if (status == 304) {
        // Server reports no effective change; treat as success and move on.
        return;
      }

      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        String userFriendlyError = extractErrorMessage(errorResponse);
        throw new IOException(String.format(
            "Template property update failed (HTTP %d)%n%s",
            status,
            userFriendlyError));
      }
    }
  }

  /**
   * Deletes a template property using the template-specific endpoint.
   *
   * @param propSheetDefId The template property sheet definition id
   * @param propName The existing property name
   * @throws IOException If the HTTP request fails
   * @throws URISyntaxException If URI construction fails
   */
  public void deleteTemplatePropertyDef(String propSheetDefId, String propName)
      throws IOException, URISyntaxException
  {
    // Unlike the update, the delete passes propName as a query parameter that URIBuilder encodes,
    // not as a path segment.
    URI uri = new URIBuilder(joinUrl(String.format("property/propSheetDef/%s/propDefs", propSheetDefId)))
        .addParameter("propName", propName)
        .build();

    HttpDelete httpDelete = new HttpDelete(uri);

    try (CloseableHttpResponse response = httpClient.execute(httpDelete)) {
      int status = response.getStatusLine().getStatusCode();

      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        String userFriendlyError = extractErrorMessage(errorResponse);
        throw new IOException(String.format(
            "Template property deletion failed (HTTP %d)%n%s",
            status,
            userFriendlyError));
      }
    }
  }


  /**
   * Fetches an application template from the server by name.
   *
   * @param applicationTemplateName The name of the application template
   * @return Optional containing the application template JSON if found
   * @throws IOException If the HTTP request fails
   */
  public Optional<JsonObject> getApplicationTemplate(String applicationTemplateName) throws IOException
  {
    // The name is a path segment, where URLEncoder's "+" for a space would stay a "+".
    String url = joinUrl(String.format("rest/deploy/applicationTemplate/%s",
        java.net.URLEncoder.encode(applicationTemplateName, "UTF-8").replace("+", "%20")));

    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();
      if (status == 404) {
        return Optional.empty();
      }
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
        String userFriendlyError = extractErrorMessage(errorResponse);
        throw new IOException(String.format("Application template download failed (HTTP %d)%n%s", status, userFriendlyError));
      }
      HttpEntity entity = response.getEntity();
      if (entity == null) {
        return Optional.empty();
      }
      try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
        return Optional.of(Json.createReader(reader).readObject());
      }
    }
  }


  /**
   * Uploads (creates or updates) an application template.
   *
   * @param applicationTemplateJson The application template JSON payload
   * @throws IOException If the JSON does not contain 'name' or if the HTTP request fails
   * @throws URISyntaxException If URI construction fails
   */
  public void uploadApplicationTemplate(JsonObject applicationTemplateJson) throws IOException, URISyntaxException
  {
    // A missing name is reported as IOException before any request, so nothing is written.
    if (!applicationTemplateJson.containsKey("name")) {
      throw new IOException("applicationTemplateJson does not contain 'name'.");
    }
    String templateName = applicationTemplateJson.getString("name");

    // Try to fetch the template first.
    Optional<JsonObject> existingTemplate = getApplicationTemplate(templateName);
    // Existence picks both the endpoint and its style: updates go to the CLI endpoint that names
    // the template in its query, creates go to the REST collection path with no query.
    if (existingTemplate.isPresent()) {
      System.out.println("Updating application template: " + templateName);
      // Build the update endpoint: PUT /cli/applicationTemplate/update?applicationTemplate=<name>
      URI uri = new URIBuilder(joinUrl("cli/applicationTemplate/update"))
          .addParameter("applicationTemplate", templateName)
          .build();
      HttpPut httpPut = new HttpPut(uri);
      httpPut.addHeader("Accept", "application/json");
      httpPut.setEntity(new StringEntity(applicationTemplateJson.toString(), ContentType.APPLICATION_JSON));
      try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
        int status = response.getStatusLine().getStatusCode();
        if (!isSuccessStatus(status)) {
          String errorResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
          String userFriendlyError = extractErrorMessage(errorResponse);
          throw new IOException(String.format("Application template update failed (HTTP %d)%n%s", status, userFriendlyError));
        }
        // Reads any remaining body to the end so the connection is released in a reusable state
        // before the response is closed.
        EntityUtils.consume(response.getEntity());
      }
    } else {
      System.out.println("Creating application template: " + templateName);
      // Build the create endpoint: PUT /rest/deploy/applicationTemplate
      URI uri = new URIBuilder(joinUrl("rest/deploy/applicationTemplate")).build();
      HttpPut httpPut = new HttpPut(uri);
      httpPut.addHeader("Accept", "application/json");
      httpPut.setEntity(new StringEntity(applicationTemplateJson.toString(), ContentType.APPLICATION_JSON));
      try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
        int status = response.getStatusLine().getStatusCode();
        if (!isSuccessStatus(status)) {
          String errorResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
          throw new IOException(String.format("Application template creation failed (HTTP %d)%n%s", status, extractErrorMessage(errorResponse)));
        }
        EntityUtils.consume(response.getEntity());
      }
    }
  }


  /* Gets Environment Template
   *
   * */
public Optional<JsonObject> getEnvironmentTemplate(String environmentTemplateId) throws IOException {
    // The argument is sent as the environmentTemplate query value; 404 and a missing body give
    // empty, and any other non-2xx status throws.
    if (environmentTemplateId == null || environmentTemplateId.isEmpty()) {
        throw new IllegalArgumentException("environmentTemplateId must not be null or empty");
    }
    URI uri;
    try {
        uri = new URIBuilder(joinUrl("cli/environmentTemplate/info"))
                .addParameter("environmentTemplate", environmentTemplateId)
                .build();
    } catch (URISyntaxException e) {
        throw new IOException("Invalid URI for environment template: " + e.getMessage(), e);
    }
    HttpGet httpGet = new HttpGet(uri);
    httpGet.addHeader("Accept", "application/json");
    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
        int status = response.getStatusLine().getStatusCode();
        if (status == 404) {
            return Optional.empty();
        }
        if (!isSuccessStatus(status)) {
            String errorResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
            String userFriendlyError = extractErrorMessage(errorResponse);
            throw new IOException(String.format("Environment template fetch failed (HTTP %d)%n%s", status, userFriendlyError));
        }
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return Optional.empty();
        }
        try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
            return Optional.of(Json.createReader(reader).readObject());
        }
    }
}
/**
 * Same request rules as getEnvironmentTemplate, against the gate endpoint.
 */
public Optional<JsonObject> getEnvironmentTemplateGate(String environmentTemplateId) throws IOException {
    if (environmentTemplateId == null || environmentTemplateId.isEmpty()) {
        throw new IllegalArgumentException("environmentTemplateId must not be null or empty");
    }
    URI uri;
    try {
        uri = new URIBuilder(joinUrl("cli/environmentTemplate/gate"))
                .addParameter("environmentTemplate", environmentTemplateId)
                .build();
    } catch (URISyntaxException e) {
        throw new IOException("Invalid URI for environment template gate: " + e.getMessage(), e);
    }
    HttpGet httpGet = new HttpGet(uri);
    httpGet.addHeader("Accept", "application/json");
    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
        int status = response.getStatusLine().getStatusCode();
        if (status == 404) {
            return Optional.empty();
        }
        if (!isSuccessStatus(status)) {
            String errorResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
            String userFriendlyError = extractErrorMessage(errorResponse);
            throw new IOException(String.format("Environment template gate fetch failed (HTTP %d)%n%s", status, userFriendlyError));
        }
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return Optional.empty();
        }
        try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
            return Optional.of(Json.createReader(reader).readObject());
        }
    }
}
  /**
   * Upserts an environment template within an application template.
   * Since environment templates are sub-entities, we need to:
   * 1. Get the application template
   * 2. Check if the environment template exists (by name)
   * 3. If exists: update it via PUT
   * 4. If not exists: create it via POST
   *
   * @param envTemplateJson The environment template JSON to upsert
   * @param applicationTemplateName The name of the parent application template
   * @throws IOException If the operation fails
   * @throws URISyntaxException If URI construction fails
   */
  public void uploadEnvironmentTemplate(JsonObject envTemplateJson, String applicationTemplateName)
          throws IOException, URISyntaxException {
    if (!envTemplateJson.containsKey("name")) {
      throw new IOException("Environment template JSON does not contain 'name'.");
    }
    String templateName = envTemplateJson.getString("name");

    // Step 1: Get parent application template
    Optional<JsonObject> appTemplateJson = getApplicationTemplate(applicationTemplateName);
    // A missing parent is an error rather than a reason to create one, so the parent application
    // template must be on the server first.
    if (!appTemplateJson.isPresent()) {
      throw new IOException("Application template '" + applicationTemplateName + "' not found on server.");
    }

    // Step 2: Check if environment template exists within the application template
    String existingEnvTemplateId = findEnvironmentTemplateId(appTemplateJson.get(), templateName);

    // findEnvironmentTemplateId returns null when no entry has this exact name; any non-null
    // value, even "", takes the update branch.
    if (existingEnvTemplateId != null) {
      // Step 3a: Environment template exists - update it
      System.out.println("Updating environment template: " + templateName);
      // The update is addressed by the server id found above, not by name.
      URI uri = new URIBuilder(joinUrl("cli/environmentTemplate/update"))
              .addParameter("environmentTemplate", existingEnvTemplateId)
              .build();

      HttpPut httpPut = new HttpPut(uri);
      httpPut.addHeader("Accept", "application/json");
      httpPut.setEntity(new StringEntity(envTemplateJson.toString(), ContentType.APPLICATION_JSON));

      try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
        int status = response.getStatusLine().getStatusCode();
        if (!isSuccessStatus(status)) {
          String errorResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
          String userFriendlyError = extractErrorMessage(errorResponse);
          throw new IOException(String.format("Environment template update failed (HTTP %d)%n%s", status, userFriendlyError));
        }
        EntityUtils.consume(response.getEntity());
      }
    } else {
      // Step 3b: Environment template doesn't exist - add it via POST
      System.out.println("Creating environment template: " + templateName);
      // The create request carries only the JSON body; applicationTemplateName is used above for
      // the lookup and is not sent here.
      URI uri = new URIBuilder(joinUrl("cli/environmentTemplate/create")).build();

      HttpPost httpPost = new HttpPost(uri);
      httpPost.addHeader("Accept", "application/json");
      httpPost.setEntity(new StringEntity(envTemplateJson.toString(), ContentType.APPLICATION_JSON));

      try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
        int status = response.getStatusLine().getStatusCode();
        if (!isSuccessStatus(status)) {
          String errorResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
          String userFriendlyError = extractErrorMessage(errorResponse);
          throw new IOException(String.format("Environment template creation failed (HTTP %d)%n%s", status, userFriendlyError));
        }
        EntityUtils.consume(response.getEntity());
      }
    }
  }

  /**
   * Helper method to find environment template ID by name within application template.
   */
  private String findEnvironmentTemplateId(JsonObject appTemplate, String envTemplateName) {
    // Returns null when the key is missing or JSON null, or when no object entry has the exact
    // name; a matching entry without an "id" gives "", which the caller treats as found and sends
    // as the update target.
    if (!appTemplate.containsKey("environmentTemplates") || appTemplate.isNull("environmentTemplates")) {
      return null;
    }

    JsonArray envTemplates = appTemplate.getJsonArray("environmentTemplates");
    for (JsonValue val : envTemplates) {
      if (val.getValueType() == JsonValue.ValueType.OBJECT) {
        JsonObject envObj = (JsonObject) val;
        String name = envObj.getString("name", "");
        if (envTemplateName.equals(name)) {
          return envObj.getString("id", "");
        }
      }
    }
    return null;
  }
  /**
   * Posts environment template gate.
   */
  public void postEnvironmentTemplateGate( String environmentTemplateName,
                                           String applicationTemplateName, JsonObject resolvedGate ) throws IOException, URISyntaxException {
    // Both names go into the query, encoded by URIBuilder; the body is the gate JSON exactly as
    // passed in.
    URIBuilder builder = new URIBuilder(joinUrl("cli/environmentTemplate/gate"));
    builder.addParameter("environmentTemplate", environmentTemplateName);
    builder.addParameter("applicationTemplate", applicationTemplateName);
    URI uri = builder.build();

    HttpPost httpPost = new HttpPost(uri);
    httpPost.addHeader("Accept", "application/json");
    httpPost.setEntity(new StringEntity(resolvedGate.toString(), ContentType.APPLICATION_JSON));

    try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
        // Unlike most methods here, the raw error body is reported without extractErrorMessage.
        throw new IOException("Failed to update environment template gate for '" +
                environmentTemplateName  + "'. Status: " + status + " - " + errorResponse);
      }
    }
  }
  /**
   * Updates environment template propSheetDef.
   */
  public void updateEnvironmentTemplatePropSheetDef( String environmentTemplateId,
                                                     JsonArray propSheetDefPayload ) throws IOException, URISyntaxException {
    // The body is a JSON array, not an object.
    URI uri = new URIBuilder(joinUrl("cli/environmentTemplate/propSheetDef"))
            .addParameter("environmentTemplate", environmentTemplateId)
            .build();

    HttpPut httpPut = new HttpPut(uri);
    httpPut.addHeader("Accept", "application/json");
    httpPut.setEntity(new StringEntity(propSheetDefPayload.toString(), ContentType.APPLICATION_JSON));

    try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
      int status = response.getStatusLine().getStatusCode();
      if (status == 304) {
        // 304 Not Modified = no changes needed (success)
        EntityUtils.consume(response.getEntity());
        return;
      }
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
                EntityUtils.toString(response.getEntity()) : "No response body";
        // Extract user-friendly error message
        String userFriendlyError = extractErrorMessage(errorResponse);
        throw new IOException(String.format("Environment template propSheetDef update failed (HTTP %d)%n%s",
                status, userFriendlyError));
      }
    }
  }

  /**
   * Fetches an application from the server by name.
   *
   * @param applicationName The name of the application
   * @return Optional containing the application JSON if found
   * @throws IOException If the HTTP request fails
   */
  public Optional<JsonObject> getApplication(String applicationName) throws IOException
  {
    // Same fetch rules as getComponent for the application export; uploadApplication relies on 404
    // meaning the application is absent.
    String url = joinUrl(String.format("cli/application/export?application=%s",
        java.net.URLEncoder.encode(applicationName, "UTF-8")));

    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();

      if (status == 404) {
        return Optional.empty();
      }

      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        String userFriendlyError = extractErrorMessage(errorResponse);
        throw new IOException(String.format(
            "Application download failed (HTTP %d)%n%s", status, userFriendlyError));
      }

      HttpEntity entity = response.getEntity();
      if (entity == null) {
        return Optional.empty();
      }

      try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
        return Optional.of(Json.createReader(reader).readObject());
      }
    }
  }

  /**
   * Uploads (imports) an application to the server.
   * Automatically detects if the application exists and uses appropriate disposition:
   * - "create" if application doesn't exist
   * - "update" if application already exists
   *
   * Uses the endpoint: /cli/application/import?disposition=<create|update>
   *
   * @param applicationJson The application JSON payload
   * @throws IOException If JSON is invalid or the HTTP request fails
   * @throws URISyntaxException If URI construction fails
   */
  public void uploadApplication(JsonObject applicationJson) throws IOException, URISyntaxException
  {
    // A null object is reported as IOException here rather than failing later with
    // NullPointerException.
    if (applicationJson == null || !applicationJson.containsKey("name")) {
      throw new IOException("applicationJson does not contain 'name': ");
    }

    String applicationName = applicationJson.getString("name");

    // Determine disposition: create if missing, update if present
    Optional<JsonObject> existingApplication = getApplication(applicationName);
    // Any fetch failure other than 404 has already thrown, so reaching this line means the answer
    // is a true present or absent.
    String disposition = existingApplication.isPresent() ? "update" : "create";

    System.out.printf("%s application: %s%n",
        disposition.equals("update") ? "Updating" : "Creating", applicationName);

    URI uri = new URIBuilder(joinUrl("cli/application/import"))
        .addParameter("disposition", disposition)
        .build();

    HttpPut httpPut = new HttpPut(uri);
    httpPut.addHeader("Accept", "application/json");
    httpPut.setEntity(new StringEntity(applicationJson.toString(), ContentType.APPLICATION_JSON));

    try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
      int status = response.getStatusLine().getStatusCode();

      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        String userFriendlyError = extractErrorMessage(errorResponse);
        throw new IOException(String.format(
            "Application upload failed (HTTP %d)%n%s", status, userFriendlyError));
      }
    }
  }
  /**
   * Extracts a user-friendly error message from server response.
   * Tries to parse JSON error responses or extracts meaningful text patterns.
   *
   * @param serverResponse The raw server response text
   * @return A cleaner, more user-friendly error message
   */
  private String extractErrorMessage(String serverResponse)
  {
    // Null or empty input returns a fixed sentence instead of an empty message.
    if (serverResponse == null || serverResponse.isEmpty()) {
      return "No error details provided by server";
    }

    // Try to parse as JSON first (some APIs return JSON errors)
    try {
      // A JSON object body yields its "message", else its "error"; if either holds a non-string,
      // getString throws ClassCastException, the catch below swallows it, and the text search
      // runs. An array or scalar JSON body, or one that is not JSON at all, also falls through to
      // the search.
      JsonReader reader = Json.createReader(new java.io.StringReader(serverResponse));
      JsonValue jsonValue = reader.read();

      // If the entire response is a JSON object
      if (jsonValue.getValueType() == JsonValue.ValueType.OBJECT) {
        JsonObject errorObj = (JsonObject) jsonValue;

        if (errorObj.containsKey("message") && !errorObj.isNull("message")) {
          return errorObj.getString("message");
        }
        if (errorObj.containsKey("error") && !errorObj.isNull("error")) {
          return errorObj.getString("error");
        }
      }
    } catch (Exception e) {
      // Not JSON, continue to other parsing strategies
    }

    // Extract common patterns for specific error types
    // Look for common error phrases
    String[] patterns = {
        "Team .* does not exist",
        "Team '.*' not found",
        "Invalid team.*",
        "Component .* does not exist",
        "Component '.*' not found",
        "Invalid component.*",
        "Environment .* does not exist",
        "Process .* does not exist",
        "Resource .* does not exist",
        "Agent .* does not exist",
        "Agent pool .* does not exist"
    };

    // Each pattern is compiled case-insensitively on every call and tried in array order; the
    // first one found anywhere returns just the matched text. Because ".*" is greedy but stops at
    // a line break, "Error: Team Ops does not exist here" gives "Team Ops does not exist".
    for (String patternStr : patterns) {
      Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(serverResponse);
      if (matcher.find()) {
        return matcher.group();
      }
    }

    // If response has HTML tags, try to extract text content
    if (serverResponse.contains("<title>") && serverResponse.contains("</title>")) {
      // 7 is the length of "<title>", so start points just past the opening tag; "<title>Not
      // Found</title>" yields "Not Found".
      int start = serverResponse.indexOf("<title>") + 7;
      int end = serverResponse.indexOf("</title>");
      if (start > 0 && end > start) {
        return serverResponse.substring(start, end).trim();
      }
    }

    // Anything longer than 200 characters keeps its first 200 plus "...", so a 250-character body
    // becomes 203 characters.
    if (serverResponse.length() > 200) {
      // Truncate long responses
      return serverResponse.substring(0, 200) + "...";
    }

    // Return the full response if it's short
    return serverResponse;
  }

  /**
   * Uploads a tag to an application using PUT with query parameters.
   * Endpoint: PUT /cli/application/tag?application={applicationName}&tag={tagName}
   *
   * @param applicationName The application name to tag
   * @param tagName The tag name to add
   * @throws IOException If the operation fails
   * @throws URISyntaxException If URI construction fails
   */
  public void uploadTagToApplication(String applicationName, String tagName) throws IOException, URISyntaxException
  {
    if (applicationName == null || applicationName.isEmpty()) {
      throw new IllegalArgumentException("applicationName must not be null or empty");
    }
    if (tagName == null || tagName.isEmpty()) {
      throw new IllegalArgumentException("tagName must not be null or empty");
    }

    // URIBuilder encodes both query values, so names with spaces or ampersands reach the server as
    // single parameters.
    URIBuilder builder = new URIBuilder(joinUrl("cli/application/tag"))
        .addParameter("application", applicationName)
        .addParameter("tag", tagName);

    URI uri = builder.build();

    // No request entity needed - PUT with query params only
    HttpPut httpPut = new HttpPut(uri);
    // The PUT has no entity; the application and tag travel only in the query.
    httpPut.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        throw new IOException("Application tag update failed with status " + status + ": " + errorResponse);
      }
    }
  }

  /**
   * Removes a tag from an application using DELETE with query parameters.
   * Endpoint: DELETE /cli/application/tag?application={applicationName}&tag={tagName}
   *
   * @param applicationName The application name to remove the tag from
   * @param tagName The tag name to remove
   * @throws IOException If the operation fails
   * @throws URISyntaxException If URI construction fails
   */
  public void deleteTagFromApplication(String applicationName, String tagName) throws IOException, URISyntaxException
  {
    // Check null or empty string
    if (applicationName == null || applicationName.isEmpty()) {
      throw new IllegalArgumentException("applicationName must not be null or empty");
    }
    if (tagName == null || tagName.isEmpty()) {
      throw new IllegalArgumentException("tagName must not be null or empty");
    }

    URIBuilder builder = new URIBuilder(joinUrl("cli/application/tag"))
        .addParameter("application", applicationName)
        .addParameter("tag", tagName);

    URI uri = builder.build();

    HttpDelete httpDelete = new HttpDelete(uri);
    httpDelete.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpDelete)) {
      int status = response.getStatusLine().getStatusCode();
      // something went wrong
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        throw new IOException("Application tag delete failed with status " + status + ": " + errorResponse);
      }
    }
  }

  /**
   * Adds a tag to a component by name through the CLI tag endpoint; both arguments must be
   * non-empty, and a non-2xx status throws IOException with the raw response body.
   */
  public void addTagToComponent(String componentName, String tagName) throws IOException, URISyntaxException {

    if (componentName == null || componentName.isEmpty()) {
      throw new IllegalArgumentException("componentName must not be null or empty");
    }
    if (tagName == null || tagName.isEmpty()) {
      throw new IllegalArgumentException("tagName must not be null or empty");
    }

    URI uri = new URIBuilder(joinUrl("cli/component/tag"))
        .addParameter("component", componentName)
        .addParameter("tag", tagName)
        .build();

    HttpPut httpPut = new HttpPut(uri);
    httpPut.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        throw new IOException("Component tag update failed with status " + status + ": " + errorResponse);
      }
    }
  }

  /**
   * Component mirror of deleteTagFromApplication, using DELETE with both values as encoded query
   * parameters.
   */
  public void deleteTagFromComponent(String componentName, String tagName) throws IOException, URISyntaxException {
    if (componentName == null || componentName.isEmpty()) {
      throw new IllegalArgumentException("componentName must not be null or empty");
    }
    if (tagName == null || tagName.isEmpty()) {
      throw new IllegalArgumentException("tagName must not be null or empty");
    }

    URI uri = new URIBuilder(joinUrl("cli/component/tag"))
        .addParameter("component", componentName)
        .addParameter("tag", tagName)
        .build();

    HttpDelete httpDelete = new HttpDelete(uri);
    httpDelete.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpDelete)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        throw new IOException("Component tag delete failed with status " + status + ": " + errorResponse);
      }
    }
  }

  /**
   * Lists the tags of one object type; a successful response without a body gives an empty array,
   * while any non-2xx status, 404 included, throws.
   */
  public JsonArray getTagsByObjectType(String objectType) throws IOException, URISyntaxException {
    if (objectType == null || objectType.isEmpty()) {
      throw new IllegalArgumentException("objectType must not be null or empty");
    }

    URI uri = new URIBuilder(joinUrl("cli/tags"))
        .addParameter("objectType", objectType)
        .build();

    HttpGet httpGet = new HttpGet(uri);
    httpGet.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
        throw new IOException("Failed to fetch tags for objectType '" + objectType + "'. Status: " + status + " - " + errorResponse);
      }

      HttpEntity entity = response.getEntity();
      if (entity == null) {
        return Json.createArrayBuilder().build();
      }

      try (java.io.Reader reader = new java.io.InputStreamReader(entity.getContent(), java.nio.charset.StandardCharsets.UTF_8)) {
        return Json.createReader(reader).readArray();
      }
    }
  }

  /**
   * Tags a component template by id through the REST tag collection; the body names the tag and
   * lists the single id under "ids", for example {"ids":["ct1"],"name":"prod"}.
   */
  public void addTagToComponentTemplate(String componentTemplateId, String tagName) throws IOException, URISyntaxException {
    if (componentTemplateId == null || componentTemplateId.isEmpty()) {
      throw new IllegalArgumentException("componentTemplateId must not be null or empty");
    }
    if (tagName == null || tagName.isEmpty()) {
      throw new IllegalArgumentException("tagName must not be null or empty");
    }

    URI uri = new URIBuilder(joinUrl("rest/tag/ComponentTemplate")).build();

    JsonObject body = Json.createObjectBuilder()
        .add("ids", Json.createArrayBuilder().add(componentTemplateId))
        .add("name", tagName)
        .build();

    HttpPut httpPut = new HttpPut(uri);
    httpPut.addHeader("Accept", "application/json");
    httpPut.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));

    try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        throw new IOException("Component template tag add failed with status " + status + ": " + errorResponse);
      }
    }
  }

  /**
   * Removes one component template from a tag: the tag id goes in the path and the template id in
   * a JSON body, which is why the DELETE needs HttpDeleteWithBody. The tag id comes first here,
   * the reverse of addTagToComponentTemplate's argument order.
   */
  public void deleteTagFromComponentTemplate(String tagId, String componentTemplateId) throws IOException, URISyntaxException {
    if (tagId == null || tagId.isEmpty()) {
      throw new IllegalArgumentException("tagId must not be null or empty");
    }
    if (componentTemplateId == null || componentTemplateId.isEmpty()) {
      throw new IllegalArgumentException("componentTemplateId must not be null or empty");
    }

    // tagId is appended to the path without encoding.
    URI uri = new URIBuilder(joinUrl("rest/tag/ComponentTemplate/" + tagId)).build();

    JsonObject body = Json.createObjectBuilder()
        .add("ids", Json.createArrayBuilder().add(componentTemplateId))
        .build();

    HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(uri);
    httpDelete.addHeader("Accept", "application/json");
    httpDelete.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));

    try (CloseableHttpResponse response = httpClient.execute(httpDelete)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        throw new IOException("Component template tag delete failed with status " + status + ": " + errorResponse);
      }
    }
  }

  /**
   * HttpDelete subclass that supports a request body.
   * HttpClient's base HttpDelete only supports URI, so we must extend
   * HttpEntityEnclosingRequestBase to send a JSON body with DELETE.
   */
  private static class HttpDeleteWithBody extends org.apache.http.client.methods.HttpEntityEnclosingRequestBase {
    public HttpDeleteWithBody(URI uri) {
      setURI(uri);
    }

    @Override
    public String getMethod() {
      // Only the method name sets this apart from a PUT or POST; entity handling comes from
      // HttpEntityEnclosingRequestBase.
      return "DELETE";
    }
  }
  /**
   * Fetches info for one environment of one application; both names are required, and 404 or a
   * missing body gives empty. uploadBaseEnvironment reads "id" from the returned object and
   * syncTeamMappings reads "extendedSecurity".
   */
  public Optional<JsonObject> getEnvironment(String environmentName, String applicationName) throws IOException
  {
    if (environmentName == null || environmentName.isEmpty()) {
      throw new IllegalArgumentException("environmentName must not be null or empty");
    }
    if (applicationName == null || applicationName.isEmpty()) {
      throw new IllegalArgumentException("applicationName must not be null or empty");
    }

    // Both names are query-encoded with URLEncoder, so spaces become "+".
    String url = joinUrl(String.format("cli/environment/info?environment=%s&application=%s",
        java.net.URLEncoder.encode(environmentName, "UTF-8"),
        java.net.URLEncoder.encode(applicationName, "UTF-8")));

    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();

      if (status == 404) {
        return Optional.empty();
      }

      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        String userFriendlyError = extractErrorMessage(errorResponse);
        throw new IOException(String.format(
            "Environment download failed (HTTP %d)%n%s", status, userFriendlyError));
      }

      HttpEntity entity = response.getEntity();
      if (entity == null) {
        return Optional.empty();
      }

      try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
        return Optional.of(Json.createReader(reader).readObject());
      }
    }
  }

  /**
   * Get environment properties from the server.
   *
   * @param environmentName The name of the environment
   * @param applicationName The name of the application
   * @return Optional containing the JSON response, or empty if not found
   * @throws IOException if the request fails
   */
  public Optional<JsonObject> getEnvironmentProperties(String environmentName, String applicationName) throws IOException
  {
    if (environmentName == null || environmentName.isEmpty()) {
      throw new IllegalArgumentException("environmentName must not be null or empty");
    }
    if (applicationName == null || applicationName.isEmpty()) {
      throw new IllegalArgumentException("applicationName must not be null or empty");
    }

    String url = joinUrl(String.format("cli/environment/getProperties?environment=%s&application=%s",
        java.net.URLEncoder.encode(environmentName, "UTF-8"),
        java.net.URLEncoder.encode(applicationName, "UTF-8")));

    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();

      if (status == 404) {
        return Optional.empty();
      }

      // Non-2xx statuses other than 404 throw without the body text.
      if (!isSuccessStatus(status)) {
        throw new IOException("GET Environment Properties failed: status=" + status);
      }

      HttpEntity entity = response.getEntity();
      if (entity == null) {
        return Optional.empty();
      }

      // The body is read fully into a string first because it may be parsed twice, once as an
      // object and once as an array.
      try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
        // Read response content first
        StringWriter writer = new StringWriter();
        char[] buffer = new char[1024];
        int charsRead;
        while ((charsRead = reader.read(buffer)) != -1) {
          writer.write(buffer, 0, charsRead);
        }
        String responseContent = writer.toString();

        try {
          // Try parsing as object first
          return Optional.of(Json.createReader(new StringReader(responseContent)).readObject());
        } catch (Exception e) {
          // An array body is wrapped as {"environment-properties":[...]}, a key that
          // buildCoreEnvironmentPayload skips, so callers always receive an object.
          try {
            // Fallback: Try as plain JsonArray
            JsonArray jsonArray = Json.createReader(new StringReader(responseContent)).readArray();
            // Wrap array into an object under "environment-properties"
            JsonObjectBuilder wrapper = Json.createObjectBuilder();
            wrapper.add("environment-properties", jsonArray);
            return Optional.of(wrapper.build());
          } catch (Exception ex) {
            // If both fail, throw the exception with actual content
            throw new IOException("Failed to parse response as JSON object or array. Response content: " + responseContent, ex);
          }
        }
      }
    }
  }

  /**
   * Get environment base resources from the server.
   *
   * @param environmentName The name of the environment
   * @param applicationName The name of the application
   * @return Optional containing the JSON response, or empty if not found
   * @throws IOException if the request fails
   */
  public Optional<JsonArray> getEnvironmentBaseResources(String environmentName, String applicationName) throws IOException
  {
    if (environmentName == null || environmentName.isEmpty()) {
      throw new IllegalArgumentException("environmentName must not be null or empty");
    }
    if (applicationName == null || applicationName.isEmpty()) {
      throw new IllegalArgumentException("applicationName must not be null or empty");
    }

    String url = joinUrl(String.format("cli/environment/getBaseResources?environment=%s&application=%s",
        java.net.URLEncoder.encode(environmentName, "UTF-8"),
        java.net.URLEncoder.encode(applicationName, "UTF-8")));

    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();

      if (status == 404) {
        return Optional.empty();
      }

      if (!isSuccessStatus(status)) {
        throw new IOException("GET Environment Base Resources failed: status=" + status);
      }

      HttpEntity entity = response.getEntity();
      if (entity == null) {
        return Optional.empty();
      }

      try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
        // The body must be a JSON array; an object body makes readArray throw.
        return Optional.of(Json.createReader(reader).readArray());
      }
    }
  }

  /**
   * Get deployment triggers for an environment from the server.
   *
   * @param environmentId The ID of the environment
   * @return Optional containing the JSON response, or empty if not found
   * @throws IOException if the request fails
   */
  public Optional<JsonArray> getDeploymentTriggers(String environmentId) throws IOException
  {
    if (environmentId == null || environmentId.isEmpty()) {
      throw new IllegalArgumentException("environmentId must not be null or empty");
    }

    // environmentId is query-encoded; a 404 gives empty, in which case syncDeploymentTriggers
    // deletes nothing.
    String url = joinUrl(String.format("cli/deploymentTrigger?environment=%s",
        java.net.URLEncoder.encode(environmentId, "UTF-8")));

    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();

      if (status == 404) {
        return Optional.empty();
      }

      if (!isSuccessStatus(status)) {
        throw new IOException("GET Deployment Triggers failed: status=" + status);
      }

      HttpEntity entity = response.getEntity();
      if (entity == null) {
        return Optional.empty();
      }

      try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
        return Optional.of(Json.createReader(reader).readArray());
      }
    }
  }

  // Version status config sync
  public JsonArray getVersionStatuses() throws IOException
  {
    // Returns the server's version status list; a successful response with no body gives an empty
    // array, and every non-2xx status, 404 included, throws.
    String url = joinUrl("rest/deploy/status/versionStatuses");
    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");
    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        throw new IOException("GET versionStatuses failed: status=" + status);
      }
      HttpEntity entity = response.getEntity();
      if (entity == null) return Json.createArrayBuilder().build();
      try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
        return Json.createReader(reader).readArray();
      }
    }
  }

  /**
   * Same rules as getVersionStatuses, for snapshot statuses.
   */
  public JsonArray getSnapshotStatuses() throws IOException
  {
    String url = joinUrl("rest/deploy/status/snapshotStatuses");
    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");
    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        throw new IOException("GET snapshotStatuses failed: status=" + status);
      }
      HttpEntity entity = response.getEntity();
      if (entity == null) return Json.createArrayBuilder().build();
      try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
        return Json.createReader(reader).readArray();
      }
    }
  }

  // External approval process config sync
  public JsonArray getExternalApprovalProcesses() throws IOException
  {
    // Lists every external approval process; both lookups below download this whole list on each
    // call.
    String url = joinUrl("cli/externalApprovalProcess");
    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");
    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        throw new IOException("GET externalApprovalProcess failed: status=" + status);
      }
      HttpEntity entity = response.getEntity();
      if (entity == null) return Json.createArrayBuilder().build();
      try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
        return Json.createReader(reader).readArray();
      }
    }
  }

  // Resolve external approval process name by ID
  public Optional<String> getExternalApprovalProcessNameById(String processId) throws IOException
  {
    // A null or blank id gives empty without any request.
    if (processId == null || processId.trim().isEmpty()) {
      return Optional.empty();
    }
    JsonArray processes = getExternalApprovalProcesses();
    for (JsonValue val : processes) {
      if (val.getValueType() == JsonValue.ValueType.OBJECT) {
        JsonObject obj = (JsonObject) val;
        // Exact id match, first in server order; a matching entry without "name" gives Optional of
        // "" rather than empty.
        if (processId.equals(obj.getString("id", ""))) {
          return Optional.of(obj.getString("name", ""));
        }
      }
    }
    return Optional.empty();
  }
  //Reverse lookup: Name -> ID 
  public Optional<String> getExternalApprovalProcessIdByName(String processName) throws IOException {
    // A null or blank name gives empty without any request.
    if (processName == null || processName.trim().isEmpty()) return Optional.empty();
    JsonArray processes = getExternalApprovalProcesses();
    for (JsonValue val : processes) {
      if (val.getValueType() == JsonValue.ValueType.OBJECT) {
        JsonObject obj = (JsonObject) val;
        // Exact, case-sensitive name match; handleExternalApprovalField uses this to turn a
        // configured name into an id.
        if (processName.equals(obj.getString("name", ""))) {
          return Optional.of(obj.getString("id", ""));
        }
      }
    }
    return Optional.empty();
  }

  
  // Resolve agent ID to name
  public Optional<String> getAgentNameById(String agentId) throws IOException
  {
    // Unlike resolveEntityId, a blank id is an argument error here, and failures other than 404
    // throw instead of returning empty.
    if (agentId == null || agentId.trim().isEmpty()) {
      throw new IllegalArgumentException("agentId must not be null or empty");
    }
    // Same agent info endpoint that resolveEntityId's agent branch calls, but this method reads
    // "name" rather than "id".
    String url = joinUrl(String.format("cli/agentCLI/info?agent=%s",
        java.net.URLEncoder.encode(agentId, "UTF-8")));
    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");
    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      int status = response.getStatusLine().getStatusCode();
      if (status == 404) return Optional.empty();
      if (!isSuccessStatus(status)) {
        throw new IOException("GET Agent Info failed: status=" + status);
      }
      HttpEntity entity = response.getEntity();
      if (entity == null) return Optional.empty();
      try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
        JsonObject json = Json.createReader(reader).readObject();
        // Return the agent name, or empty if not present
        if (json.containsKey("name") && !json.isNull("name")) {
          return Optional.of(json.getString("name"));
        }
        return Optional.empty();
      }
    }
  }

  
// ============================================================================
// Base Environment Upload
// ============================================================================

  /**
   * Upserts a Base Environment.
   *
   * @param environmentJson The environment config JSON containing core props and sub-collections.
   */
  public void uploadBaseEnvironment(JsonObject environmentJson) throws IOException, URISyntaxException {
    // Checks for name and applicationName before any request is made.
    validateEnvironmentJson(environmentJson);

    String environmentName = environmentJson.getString("name");
    // getString throws if either key holds a non-string value.
    String applicationName = environmentJson.getString("applicationName");

    // 1. Ensure application exists
    ensureApplicationExists(applicationName);

    // 2. Ensure environment exists (check -> create if missing -> verify)
    JsonObject existingEnvironment = ensureEnvironmentExists(environmentName, applicationName);
    // The environment's server id, from the existing environment or the one just created, targets
    // the final update; an object without a string "id" throws here.
    String targetId = existingEnvironment.getString("id");

    // 3. Build core environment update payload
    JsonObject finalPayload = buildCoreEnvironmentPayload(environmentJson, targetId, applicationName);

    // 4. Send update
    sendEnvironmentUpdate(targetId, finalPayload);
  }

  /**
   * Only presence is checked here; the value types are checked by the getString calls in the
   * caller.
   */
  private void validateEnvironmentJson(JsonObject environmentJson) throws IOException {
    if (environmentJson == null || !environmentJson.containsKey("name")) {
      throw new IOException("environmentJson does not contain 'name'");
    }
    if (!environmentJson.containsKey("applicationName")) {
      throw new IOException("environmentJson does not contain 'applicationName'");
    }
  }

  /**
   * A failed lookup, such as an unreachable server, throws its own IOException from
   * doesApplicationExist instead of this message.
   */
  private void ensureApplicationExists(String applicationName) throws IOException {
    if (!doesApplicationExist(applicationName)) {
      throw new IOException("Validation Failed: The application '" + applicationName
              + "' does not exist on the server.");
    }
  }

  /**
   * Returns the server's view of the environment, creating it first when getEnvironment gives
   * empty. Creation sends the application and name as query parameters with no body, then fetches
   * again so the returned object carries the new id; if that second fetch finds nothing,
   * IOException.
   */
  private JsonObject ensureEnvironmentExists(String environmentName, String applicationName) throws IOException, URISyntaxException {
    Optional<JsonObject> existingEnvironment = getEnvironment(environmentName, applicationName);
    if (existingEnvironment.isPresent()) {
      return existingEnvironment.get();
    }

    // Environment doesn't exist - create it
    URIBuilder createBuilder = new URIBuilder(joinUrl("cli/environment/createEnvironment"));
    createBuilder.addParameter("application", applicationName);
    createBuilder.addParameter("name", environmentName);
    HttpPut createPut = new HttpPut(createBuilder.build());
    createPut.addHeader("Accept", "text/plain");
    try (CloseableHttpResponse response = httpClient.execute(createPut)) {
      int status = response.getStatusLine().getStatusCode();
      // Only 400 and above count as failure here, so a 3xx reply moves on to the verification
      // fetch.
      if (status >= 400) {
        String error = response.getEntity() != null ?
                EntityUtils.toString(response.getEntity()) : "No response body";
        throw new IOException("Initial environment creation failed with status " + status + ": " + error);
      }
    }

    // Verify the environment was created
    Optional<JsonObject> createdEnvironment = getEnvironment(environmentName, applicationName);
    if (!createdEnvironment.isPresent()) {
      throw new IOException("Failed to verify newly created environment: " + environmentName);
    }
    return createdEnvironment.get();
  }

  /**
   * Builds the update body: id and name first, then every other config key except the skipped
   * ones, with external approval fields and exemptProcessesArray resolved to ids.
   * {"name":"dev","applicationName":"app","color":"red","teamMappings":[]} with id e1 gives
   * {"id":"e1","name":"dev","color":"red"}. A config key "id" is not skipped, so its value
   * replaces the server id added first.
   */
  private JsonObject buildCoreEnvironmentPayload(JsonObject environmentJson, String targetId, String applicationName) {
    JsonObjectBuilder corePayloadBuilder = Json.createObjectBuilder();

    corePayloadBuilder.add("id", targetId);
    // name is added here and skipped in the loop, so it appears exactly once.
    corePayloadBuilder.add("name", environmentJson.getString("name", ""));

    for (String key : environmentJson.keySet()) {
      // Skip sub-entities and internal keys
      if (shouldSkipEnvironmentKey(key)) {
        continue;
      }

      if (isExternalApprovalField(key)) {
        handleExternalApprovalField(key, environmentJson, corePayloadBuilder);
      } else if ("exemptProcessesArray".equals(key)) {
        addResolvedExemptProcesses(environmentJson, corePayloadBuilder, applicationName);
      } else {
        // Pass through all other core props
        corePayloadBuilder.add(key, environmentJson.get(key));
      }
    }
    return corePayloadBuilder.build();
  }

  /**
   * True for the sub-collection keys (properties in either spelling, base resources, team
   * mappings, gate) and for applicationName, name and type, none of which are copied into the core
   * update body.
   */
  private boolean shouldSkipEnvironmentKey(String key) {
    return "environmentProperties".equals(key) ||
            "environment-properties".equals(key) ||
            "baseResources".equals(key) ||
            "teamMappings".equals(key) ||
            "applicationName".equals(key) ||
            "name".equals(key) ||
            "type".equals(key) ||
            "gate".equals(key);
  }

  private boolean isExternalApprovalField(String key) {
    return "externalApprovalAgent".equals(key) ||
            "externalApprovalAgentPool".equals(key) ||
            "externalApprovalProcess".equals(key);
  }

  /**
   * A non-string or blank value is sent as "". Agent and agent pool names are resolved to ids, and
   * when resolution fails the key is left out of the payload entirely; a process name that does
   * not resolve, or whose lookup throws, is sent as the name itself.
   */
  private void handleExternalApprovalField(String key, JsonObject environmentJson, JsonObjectBuilder builder) {
    JsonValue jsonValue = environmentJson.get(key);
    String strVal = (jsonValue.getValueType() == JsonValue.ValueType.STRING)
            ? ((JsonString) jsonValue).getString() : "";
    if (strVal.trim().isEmpty()) {
      builder.add(key, "");
      return;
    }

    if ("externalApprovalAgent".equals(key)) {
      resolveEntityId("agent", strVal).ifPresent(id -> builder.add(key, id));
    } else if ("externalApprovalAgentPool".equals(key)) {
      resolveEntityId("agentpool", strVal).ifPresent(id -> builder.add(key, id));
    } else if ("externalApprovalProcess".equals(key)) {
      try {
        Optional<String> processId = getExternalApprovalProcessIdByName(strVal);
        builder.add(key, processId.orElse(strVal));
      } catch (IOException e) {
        builder.add(key, strVal); // Fallback to name if lookup fails
      }
    } else {
      builder.add(key, strVal);
    }
  }

  /**
   * Turns exemptProcessesArray into a flat array of process ids. Object entries use their "id"
   * when non-blank, otherwise resolve "name" within the application and are dropped with a warning
   * if that fails; string entries are resolved and kept as given when unresolved. A missing or
   * empty array adds nothing, so the key is then absent from the payload.
   */
  private void addResolvedExemptProcesses(JsonObject environmentJson, JsonObjectBuilder builder, String applicationName) {
    JsonArray exemptArray = environmentJson.getJsonArray("exemptProcessesArray");
    if (exemptArray == null || exemptArray.isEmpty()) {
      return;
    }

    JsonArrayBuilder resolvedProcesses = Json.createArrayBuilder();
    // For example ["Deploy", {"id":"p9"}], with Deploy resolving to p1, gives ["p1","p9"]; an
    // object with neither a usable id nor a name adds nothing.
    for (JsonValue value : exemptArray) {
      if (value.getValueType() == JsonValue.ValueType.OBJECT) {
        JsonObject processObj = (JsonObject) value;
        // getString with a null default also gives null for a non-string value, so such a field
        // counts as missing.
        String processName = processObj.getString("name", null);
        String processId = processObj.getString("id", null);

        if (processId != null && !processId.trim().isEmpty()) {
          resolvedProcesses.add(processId);
        } else if (processName != null && !processName.trim().isEmpty()) {
          Optional<String> resolvedId = resolveEntityId("applicationprocess", processName, applicationName);
          if (resolvedId.isPresent()) {
            resolvedProcesses.add(resolvedId.get());
          } else {
            System.err.println("WARNING: Could not resolve process '" + processName
                    + "' for application '" + applicationName + "'. Skipping.");
          }
        }
      } else if (value.getValueType() == JsonValue.ValueType.STRING) {
        String identifier = ((JsonString) value).getString().trim();
        if (!identifier.isEmpty()) {
          Optional<String> resolvedId = resolveEntityId("applicationprocess", identifier, applicationName);
          if (resolvedId.isPresent()) {
            resolvedProcesses.add(resolvedId.get());
          } else {
            resolvedProcesses.add(identifier);
          }
        }
      }
    }
    builder.add("exemptProcessesArray", resolvedProcesses.build());
  }

  /**
   * PUTs the core payload to the CLI update endpoint, naming the environment by its id in the
   * query; failures throw with extractErrorMessage's text.
   */
  private void sendEnvironmentUpdate(String targetId, JsonObject finalPayload) throws IOException, URISyntaxException {
    URIBuilder updateBuilder = new URIBuilder(joinUrl("cli/environment/update"));
    updateBuilder.addParameter("environment", targetId);

    HttpPut updatePut = new HttpPut(updateBuilder.build());
    updatePut.addHeader("Accept", "application/json");
    updatePut.setEntity(new StringEntity(finalPayload.toString(), ContentType.APPLICATION_JSON));

    try (CloseableHttpResponse response = httpClient.execute(updatePut)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
                EntityUtils.toString(response.getEntity()) : "No response body";
        String userFriendlyError = extractErrorMessage(errorResponse);
        throw new IOException(String.format(
                "Environment upload failed (HTTP %d)%n%s", status, userFriendlyError));
      }
    }
  }

  /**
   * Posts environment gate.
   */
  public void postEnvironmentGate(String environmentName,
                                  String applicationName, JsonObject resolvedGate ) throws IOException, URISyntaxException {
    // Addresses the environment by names, not by id, through two query parameters encoded by
    // URIBuilder.
    URIBuilder builder = new URIBuilder(joinUrl("cli/environment/gate"));
    builder.addParameter("environment", environmentName);
    builder.addParameter("application", applicationName);
    URI uri = builder.build();

    HttpPost httpPost = new HttpPost(uri);
    httpPost.addHeader("Accept", "application/json");
    httpPost.setEntity(new StringEntity(resolvedGate.toString(), ContentType.APPLICATION_JSON));


    try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
        throw new IOException("Failed to update environment gate for '" +
                environmentName  + "'. Status: " + status + " - " + errorResponse);
      }
    }
  }

  // ==================================================================================
  // Deployment Trigger Sync
  // ==================================================================================

  /**
   * Creates a deployment trigger.
   *
   * @param payload The creation payload
   * @throws IOException If the HTTP request fails
   * @throws URISyntaxException If the URL is malformed
   */
  public void createDeploymentTrigger(JsonObject payload) throws IOException, URISyntaxException
  {
    // POSTs a trigger payload such as the one built in syncDeploymentTriggers; a non-2xx status
    // throws with the raw body.
    URI uri = new URIBuilder(joinUrl("cli/deploymentTrigger")).build();
    HttpPost httpPost = new HttpPost(uri);
    httpPost.addHeader("Accept", "application/json");
    httpPost.setEntity(new StringEntity(payload.toString(), ContentType.APPLICATION_JSON));

    try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
        throw new IOException("Failed to create deployment trigger. Status: " + status + " - " + errorResponse);
      }
    }
  }

  /**
   * Deletes a deployment trigger.
   *
   * @param deploymentTriggerId The ID to delete
   * @throws IOException If the HTTP request fails
   * @throws URISyntaxException If the URL is malformed
   */
  public void deleteDeploymentTrigger(String deploymentTriggerId) throws IOException, URISyntaxException
  {
    // The id is appended to the path without encoding.
    URI uri = new URIBuilder(joinUrl("cli/deploymentTrigger/" + deploymentTriggerId)).build();
    HttpDelete httpDelete = new HttpDelete(uri);
    httpDelete.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpDelete)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
        throw new IOException("Failed to delete deployment trigger '" + deploymentTriggerId + "'. Status: " + status + " - " + errorResponse);
      }
    }
  }

  /**
   * Synchronizes deployment triggers for an environment.
   * Wipes existing triggers and creates new ones from the provided list.
   */
  public void syncDeploymentTriggers(String environmentId, String applicationName, List<DeploymentTrigger> desiredTriggers)
      throws IOException, URISyntaxException
  {
    // 1. Fetch existing triggers to wipe them
    Optional<JsonArray> existingTriggersOpt = getDeploymentTriggers(environmentId);
    // Deletion comes first and is not undone: if any delete or create throws, the method stops and
    // the environment keeps whatever mix of removed and newly created triggers had been reached. A
    // 404 from the fetch means there is nothing to delete.
    if (existingTriggersOpt.isPresent()) {
      JsonArray existingTriggers = existingTriggersOpt.get();
      for (JsonValue val : existingTriggers) {
        if (val.getValueType() == JsonValue.ValueType.OBJECT) {
          JsonObject triggerObj = (JsonObject) val;
          String triggerId = triggerObj.getString("id", "");
          // Entries without an id are passed over instead of failing the sync.
          if (!triggerId.isEmpty()) {
            deleteDeploymentTrigger(triggerId);
          }
        }
      }
    }

    // 2. Re-create triggers from config
    if (desiredTriggers != null && !desiredTriggers.isEmpty()) {
      // A trigger whose component, application process and executing user are all null or empty is
      // ignored; one with any of them set is sent, with the missing fields as "".
      for (DeploymentTrigger trigger : desiredTriggers) {
        // Skip empty triggers
        if ((trigger.component == null || trigger.component.isEmpty()) &&
            (trigger.applicationProcess == null || trigger.applicationProcess.isEmpty()) &&
            (trigger.executingUser == null || trigger.executingUser.isEmpty())) {
          continue;
        }

        // Resolve Application Process to ID (if needed)
        String applicationProcessId = trigger.applicationProcess;
        if (applicationProcessId != null && !applicationProcessId.isEmpty()) {
          // The process name is resolved within applicationName; when lookup fails, the name
          // itself is sent and a warning goes to standard error.
          Optional<String> resolvedId = resolveEntityId("applicationprocess", applicationProcessId, applicationName);
          if (resolvedId.isPresent()) {
            applicationProcessId = resolvedId.get();
          } else {
            System.err.println("WARNING: Could not resolve application process '"
                + trigger.applicationProcess + "'. Using name as-is.");
          }
        }

        // Component "web", process "Deploy" resolving to p1 and no user give
        // {"environment":<id>,"component":"web","applicationProcess":"p1","executingUser":""}.
        JsonObject payload = Json.createObjectBuilder()
            .add("environment", environmentId)
            .add("component", trigger.component != null ? trigger.component : "")
            .add("applicationProcess", applicationProcessId != null ? applicationProcessId : "")
            .add("executingUser", trigger.executingUser != null ? trigger.executingUser : "")
            .build();

        createDeploymentTrigger(payload);
      }
    }
  }

  // ==================================================================================
  // Internal Helpers
  // ==================================================================================

  /**
   * Checks if an Application exists by querying the info endpoint.
   * @param applicationName The name of the application.
   * @return true if exists (HTTP 200), false otherwise.
   */
  private boolean doesApplicationExist(String applicationName) throws IOException {
    // A null or empty name counts as absent without any request.
    if (applicationName == null || applicationName.isEmpty()) return false;

    // GET /cli/application/info?application=<name>
    String url = joinUrl("cli/application/info?application=" + java.net.URLEncoder.encode(applicationName, "UTF-8"));
    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      // Only exactly 200 counts. Other 2xx codes and 404 give false; a failed request throws.
      return response.getStatusLine().getStatusCode() == 200;
    } catch (Exception e) {
      // Any exception from the request, not only an IOException, is rewrapped as IOException with
      // the application name in the message.
      throw new IOException("Unable to check whether application '" + applicationName + "' exists: "
          + e.getMessage(), e);
    }
  }

  /**
   * Resolves an entity name to its server ID by querying the matching info endpoint.
   *
   * @param entityType The type of entity: "agentpool", "agent", or "applicationprocess"
   * @param identifier The name to resolve
   * @param additionalParams Additional parameters needed for resolution (e.g., application name for process)
   * @return Optional containing the resolved ID, or empty if resolution fails
   */
  public Optional<String> resolveEntityId(String entityType, String identifier, String... additionalParams) {
    // Never throws: each failure path ends in empty. Most print a warning to standard error, but a
    // blank identifier or a non-200 reply for an agent pool or application process returns empty
    // without one.
    if (identifier == null || identifier.trim().isEmpty()) {
      return Optional.empty();
    }

    try {
      // toLowerCase makes the type case-insensitive, so "AgentPool" selects the agentpool branch;
      // a null type throws here and is caught below like any other lookup failure.
      switch (entityType.toLowerCase()) {
        // Fetch Agent Info using cli/agentCLI/info
        case "agent":
          try {
            URIBuilder builder = new URIBuilder(joinUrl("cli/agentCLI/info"));
            builder.addParameter("agent", identifier);
            HttpGet httpGet = new HttpGet(builder.build());
            httpGet.addHeader("Accept", "application/json");
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
              int statusCode = response.getStatusLine().getStatusCode();

              // Only exactly 200 is read; any other status, including other 2xx codes, prints a
              // warning and falls through to empty.
              if (statusCode == 200) {
                Optional<String> optionalId = Optional.empty();
                String jsonResponse = EntityUtils.toString(response.getEntity());
                try (JsonReader reader = Json.createReader(new StringReader(jsonResponse))) {
                  JsonObject agentObj = reader.readObject();
                  // returns the ID.
                  String id = agentObj.getString("id", null);
                  // A missing or non-string "id" reads as null and gives empty.
                  if (id != null) {
                    optionalId = Optional.of(id);
                  }
                }
                return optionalId;
              } else {
                System.err.println("WARNING: Failed to fetch Agent '"
                    + identifier + "'. Server returned status: " + statusCode);
              }
            }
          } catch (Exception e) {
            System.err.println("WARNING: Exception during Agent lookup for '"
                + identifier + "': " + e.getMessage());
          }
          return Optional.empty();

        // Fetch Agent Pool Info by Name using cli/agentPool/info
        case "agentpool":
          // The agent pool and application process queries are built by hand with URLEncoder,
          // while the agent branch above lets URIBuilder encode its parameter.
          String agentPoolUrl = joinUrl("cli/agentPool/info?agentPool=" +
              java.net.URLEncoder.encode(identifier, "UTF-8"));

          return fetchIdFromEndpoint(agentPoolUrl);

        // The process lookup needs the application name as the first extra argument; without it
        // the result is empty with a warning.
        case "applicationprocess":
          // Fetch Application Process Info by Name using cli/applicationProcess/info
          if (additionalParams.length == 0 || additionalParams[0] == null) {
            System.err.println("WARNING: Application name required for process lookup");
            return Optional.empty();
          }
          String appName = additionalParams[0];
          String processUrl = joinUrl("cli/applicationProcess/info?application=" +
              java.net.URLEncoder.encode(appName, "UTF-8") +
              "&applicationProcess=" +
              java.net.URLEncoder.encode(identifier, "UTF-8"));
          return fetchIdFromEndpoint(processUrl);

        default:
          System.err.println("WARNING: Unknown entity type '" + entityType + "'");
          return Optional.empty();
      }

    } catch (Exception e) {
      System.err.println("WARNING: Exception during " + entityType + " lookup for '"
          + identifier + "': " + e.getMessage());
      return Optional.empty();
    }
  }

  /**
   * Helper method to fetch ID from an endpoint that returns JSON with an "id" field.
   */
  private Optional<String> fetchIdFromEndpoint(String url) throws IOException {
    // Parses the body only on exactly 200; any other status gives empty without a warning. A
    // non-string id makes getString throw, which resolveEntityId's catch turns into empty.
    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Accept", "application/json");
    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      if (response.getStatusLine().getStatusCode() == 200) {
        try (Reader reader = new InputStreamReader(
            response.getEntity().getContent(), StandardCharsets.UTF_8)) {
          JsonObject jsonObject = Json.createReader(reader).readObject();
          if (jsonObject.containsKey("id") && !jsonObject.isNull("id")) {
            return Optional.of(jsonObject.getString("id"));
          }
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Synchronizes environment properties by updating them on the server.
   *
   * @param targetId The ID of the target environment.
   * @param properties A map of Property objects to sync.
   * @throws IOException If the HTTP request fails.
   */
  public void syncEnvironmentProperties(String targetId, Map<String, Property> properties)
      throws IOException
  {
    if (targetId == null || targetId.trim().isEmpty()) {
      throw new IllegalArgumentException("targetId must not be null or empty");
    }

    if (properties == null || properties.isEmpty()) {
      return;
    }

    // Build the request URI
    URI uri;
    try {
      uri = new URIBuilder(joinUrl("cli/environment/propValue")).build();
    } catch (URISyntaxException e) {
      throw new IOException("Failed to build environment property URI", e);
    }

    // Sync each property
    for (Property prop : properties.values()) {
      // Sends one PUT per property in the map's iteration order, with a null value sent as ""; the
      // first failure throws and leaves the properties sent before it already applied.
      String propName = prop.getName();
      String propValue = prop.getValue();
      boolean isSecure = prop.isSecure();
      String description = prop.getDescription();

      // Skip secured properties that are displayed as "****"
      // When a property is marked as secure, its value is masked in exports
      // We cannot set a secure property to the literal string "****"
      if (isSecure && "****".equals(propValue)) {
        continue;
      }

      // Build JSON payload for the property
      JsonObjectBuilder propPayload = Json.createObjectBuilder()
          .add("environment", targetId)
          .add("name", propName)
          .add("value", propValue != null ? propValue : "")
          .add("secure", isSecure);

      // Add description if provided
      if (description != null && !description.isEmpty()) {
        propPayload.add("description", description);
      }

      // Execute PUT request
      HttpPut httpPut = new HttpPut(uri);
      // A fresh request per property, since each body differs; this payload names the secure flag
      // "secure", while syncApplicationProperties sends it as "isSecure".
      httpPut.addHeader("Accept", "application/json");
      httpPut.setEntity(new StringEntity(propPayload.build().toString(), ContentType.APPLICATION_JSON));

      try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
        int status = response.getStatusLine().getStatusCode();

        if (!isSuccessStatus(status)) {
          String error = response.getEntity() != null ?
              EntityUtils.toString(response.getEntity()) : "No response body";
          throw new IOException(String.format(
              "Failed to sync property '%s' for environment '%s'. Status: %d - %s",
              propName, targetId, status, error));
        }
      }
    }
  }

  /**
   * Synchronizes application properties by setting each property individually.
   * Uses PUT /cli/application/propValue with a JSON body.
   *
   * @param applicationName The application name.
   * @param properties The desired properties configuration.
   */
  public void syncApplicationProperties(String applicationName, Map<String, Property> properties)
      throws IOException
  {
    if (applicationName == null || applicationName.trim().isEmpty()) {
      throw new IllegalArgumentException("applicationName must not be null or empty");
    }

    if (properties == null || properties.isEmpty()) {
      // No properties defined in config - nothing to sync
      return;
    }

    URI uri;
    try {
      uri = new URIBuilder(joinUrl("cli/application/propValue")).build();
    } catch (URISyntaxException e) {
      throw new IOException("Failed to build application property URI", e);
    }

    // Set each property individually using server CLI
    for (Property prop : properties.values()) {
      String propName = prop.getName();
      String propValue = prop.getValue();
      boolean isSecure = prop.isSecure();
      String description = prop.getDescription();

      // Unlike the environment sync, a blank property name is skipped with a warning instead of
      // being sent.
      if (propName == null || propName.trim().isEmpty()) {
        System.err.println("[WARN] Skipping property with null/empty name for application '"
            + applicationName + "'");
        continue;
      }

      // Skip secured properties that are displayed as "****"
      if (isSecure && "****".equals(propValue)) {
        continue;
      }

      // Build JSON payload with named fields
      JsonObjectBuilder propPayload = Json.createObjectBuilder()
          .add("application", applicationName)
          .add("name", propName)
          .add("value", propValue != null ? propValue : "")
          .add("isSecure", isSecure);
      
      // Add description if provided
      if (description != null && !description.isEmpty()) {
        propPayload.add("description", description);
      }

      HttpPut httpPut = new HttpPut(uri);
      httpPut.addHeader("Accept", "application/json");
      // Sets Content-Type explicitly in addition to the type carried by the entity.
      httpPut.addHeader("Content-Type", "application/json");
      httpPut.setEntity(new StringEntity(propPayload.build().toString(), ContentType.APPLICATION_JSON));

      try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
        int status = response.getStatusLine().getStatusCode();
        // The first failed property throws and stops the loop, leaving the earlier properties
        // already set.
        if(!isSuccessStatus(status)){
          String errorMsg = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
          throw new IOException(String.format("Failed to set property '%s' for application '%s'. Status: %d - %s",
              propName, applicationName, status, errorMsg));
        }
      }
    }
  }

  /**
   * Synchronizes environment base resources.
   * Adds each non-empty resource path from the provided list to the environment.
   *
   * @param targetId The target environment ID.
   * @param baseResources The desired base resources configuration.
   */
  public void syncBaseResources(String targetId, List<String> baseResources) throws IOException
  {
    // We rely on the config file being the source of truth.

    for (String resourcePath : baseResources) {
      // Only adds: blank paths are skipped, and resources on the server that are absent from the
      // list are left in place. The list itself must not be null.
      if (resourcePath != null && !resourcePath.trim().isEmpty()) {
        try {
          URIBuilder builder = new URIBuilder(joinUrl("cli/environment/addBaseResource"));
          builder.addParameter("environment", targetId);
          builder.addParameter("resource", resourcePath);

          HttpPut httpPut = new HttpPut(builder.build());
          httpPut.addHeader("Accept", "application/json");
          // Empty JSON body
          httpPut.setEntity(new StringEntity("{}", ContentType.APPLICATION_JSON));

          try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
            int status = response.getStatusLine().getStatusCode();
            // Non-success statuses are logged, not treated as failures
            if (!isSuccessStatus(status)) {
              String error = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "No response body";
              System.err.println("Failed to add base resource '" + resourcePath + "'. Status: " + status + " - " + error);
            }
          }
        } catch (Exception e) {
          // Any exception while building or sending the request, including an IOException from
          // execute, is rethrown wrapped with this same message and stops the remaining resources.
          throw new IOException("Failed to build base resource URI", e);
        }
      }
    }
  }

  /**
   * Synchronizes team mappings for an environment using config file as source of truth.
   * Config file defines what teams SHOULD be mapped - we add missing teams and remove extra ones.
   * 
   * @param environmentId The environment ID.
   * @param environmentName The environment name (used to fetch current state).
   * @param applicationName The application name.
   * @param desiredTeams The list of teams from config (desired state).
   */
  public void syncTeamMappings(String environmentId, String environmentName, String applicationName, List<Team> desiredTeams) throws IOException
  {
    // Compares mappings by keys of the form teamLabel|resourceRoleLabel: the server's mappings and
    // the configured teams become key sets, and their differences decide which mappings are
    // deleted and which are added. Per-team request failures are only logged; anything thrown
    // outside those loops is wrapped as IOException.
    try {
      // Get current environment state from server
      Optional<JsonObject> envOpt = getEnvironment(environmentName, applicationName);
      // A missing environment is logged and the sync returns without changes.
      if (!envOpt.isPresent()) {
        // This is unexpected - environment should exist. Log error and return.
        System.err.println("Environment not found when syncing teams: " + environmentName);
        return;
      }
      
      JsonObject env = envOpt.get();
      
      // Step 1: Fetch current team mappings from server
      Set<String> currentTeamKeys = new LinkedHashSet<>();
      Map<String, String> currentTeamKeyToLabel = new HashMap<>();
      Map<String, String> currentTeamKeyToRole = new HashMap<>();
      
      if (env.containsKey("extendedSecurity") && !env.isNull("extendedSecurity")) {
        JsonObject security = env.getJsonObject("extendedSecurity");
        if (security.containsKey("teams") && !security.isNull("teams")) {
          JsonArray teamsArray = security.getJsonArray("teams");
          for (int i = 0; i < teamsArray.size(); i++) {
            JsonObject teamObj = teamsArray.getJsonObject(i);
            String teamLabel = teamObj.getString("teamLabel", "");
            String resourceRoleLabel = teamObj.getString("resourceRoleLabel", "");
            if (!teamLabel.isEmpty()) {
              // Server labels are used untrimmed, and an empty role label still gives a key such
              // as "Ops|"; entries with an empty team label are ignored.
              String teamKey = teamLabel + "|" + resourceRoleLabel;
              currentTeamKeys.add(teamKey);
              currentTeamKeyToLabel.put(teamKey, teamLabel);
              currentTeamKeyToRole.put(teamKey, resourceRoleLabel);
            }
          }
        }
      }
      
      // Step 2: Build desired team keys from config
      Set<String> desiredTeamKeys = new LinkedHashSet<>();
      Map<String, Team> desiredTeamKeyToTeam = new HashMap<>();
      
      if (desiredTeams != null) {
        for (Team team : desiredTeams) {
          String teamLabel = team.getTeamLabel();
          if (teamLabel == null || teamLabel.trim().isEmpty()) {
            continue;
          }
          
          String resourceRoleLabel = team.getResourceRoleLabel() != null ?
              team.getResourceRoleLabel() : "";
          // Configured labels are trimmed before keying, so a configured " Ops" and a server "Ops"
          // with role Deployer share the key "Ops|Deployer".
          String teamKey = teamLabel.trim() + "|" + resourceRoleLabel;
          
          desiredTeamKeys.add(teamKey);
          desiredTeamKeyToTeam.put(teamKey, team);
        }
      }
      
      // Step 3: Calculate differences
      // Teams to ADD: in config but NOT on server
      Set<String> teamsToAdd = new LinkedHashSet<>(desiredTeamKeys);
      // Server {"Dev|", "Ops|Admin"} and config {"Ops|Admin", "QA|"} give teamsToAdd {"QA|"} and
      // teamsToRemove {"Dev|"}; the shared key is left untouched.
      teamsToAdd.removeAll(currentTeamKeys);
      
      // Teams to REMOVE: on server but NOT in config
      Set<String> teamsToRemove = new LinkedHashSet<>(currentTeamKeys);
      teamsToRemove.removeAll(desiredTeamKeys);
      
      // Step 4: DELETE teams that are on server but not in config
      for (String teamKey : teamsToRemove) {
        // Removals run before additions, in the order the server listed the mappings.
        String teamLabel = currentTeamKeyToLabel.get(teamKey);
        String resourceRoleLabel = currentTeamKeyToRole.get(teamKey);
        
        if (teamLabel == null) continue;
        
        try {
          URIBuilder builder = new URIBuilder(joinUrl("cli/environment/teams"));
          builder.addParameter("environment", environmentId);
          builder.addParameter("team", teamLabel);
          builder.addParameter("application", applicationName);
          // The role is sent as "type" only when non-empty, so a key like "Dev|" is deleted with
          // environment, team and application alone.
          if (resourceRoleLabel != null && !resourceRoleLabel.isEmpty()) {
            builder.addParameter("type", resourceRoleLabel);
          }
          HttpDelete httpDelete = new HttpDelete(builder.build());
          httpDelete.addHeader("Accept", "application/json");
          
          try (CloseableHttpResponse response = httpClient.execute(httpDelete)) {
            int status = response.getStatusLine().getStatusCode();
            if (!isSuccessStatus(status)) {
              String error = response.getEntity() != null ?
                  EntityUtils.toString(response.getEntity()) : "No response body";
              System.err.println("Failed to remove team '" + teamLabel + "' from environment. Status: "
                  + status + " - " + error);
            }
          }
        } catch (Exception e) {
          System.err.println("Failed to remove team '" + teamLabel + "': " + e.getMessage());
        }
      }
      
      // Step 5: ADD teams that are in config but not on server
      for (String teamKey : teamsToAdd) {
        Team team = desiredTeamKeyToTeam.get(teamKey);
        if (team == null) continue;
        
        try {
          URIBuilder builder = new URIBuilder(joinUrl("cli/environment/teams"));
          builder.addParameter("environment", environmentId);
          // Additions send the label exactly as it appears in the config object and, unlike
          // removals, no application parameter.
          builder.addParameter("team", team.getTeamLabel());
          if (team.getResourceRoleLabel() != null && !team.getResourceRoleLabel().isEmpty()) {
            builder.addParameter("type", team.getResourceRoleLabel());
          }
          
          HttpPut httpPut = new HttpPut(builder.build());
          httpPut.addHeader("Accept", "application/json");
          // An empty JSON object is sent as the body.
          httpPut.setEntity(new StringEntity("{}", ContentType.APPLICATION_JSON));
          
          try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
            int status = response.getStatusLine().getStatusCode();
            if (!isSuccessStatus(status)) {
              String error = response.getEntity() != null ?
                  EntityUtils.toString(response.getEntity()) : "No response body";
              System.err.println("Failed to add team '" + team.getTeamLabel() + "' to environment. Status: "
                  + status + " - " + error);
            }
          }
        } catch (Exception e) {
          System.err.println("Failed to add team '" + team.getTeamLabel() + "': " + e.getMessage());
        }
      }
    } catch (Exception e) {
      // Wraps any exception that escaped, such as a getEnvironment failure, keeping the original
      // message in the text.
      throw new IOException("Failed to sync team mappings for environment: " + e.getMessage(), e);
    }
  }

  // ==================================================================================
  // Application Component Assignment
  // ==================================================================================

  /**
   * Adds a component to an application.
   * PUT /cli/application/addComponentToApp?application={appName}&component={compName}
   * 
   * @param applicationName The application name.
   * @param componentName The component name to add.
   * @throws IOException If the HTTP request fails.
   * @throws URISyntaxException If URI construction fails.
   */
  public void addComponentToApplication(String applicationName, String componentName) 
      throws IOException, URISyntaxException {
    if (applicationName == null || applicationName.isEmpty()) {
      throw new IllegalArgumentException("applicationName must not be null or empty");
    }
    if (componentName == null || componentName.isEmpty()) {
      throw new IllegalArgumentException("componentName must not be null or empty");
    }

    // VALIDATION: Check if component exists on server BEFORE attempting to add
    Optional<JsonObject> componentOpt = getComponent(componentName);
    // The existence check costs one export GET; a component the server reports as 404 fails here
    // with a clear message, while other fetch errors propagate from getComponent.
    if (!componentOpt.isPresent()) {
      throw new IOException("Component '" + componentName 
          + "' does not exist on server. Components must exist before they can be added to an application.");
    }

    URI uri = new URIBuilder(joinUrl("cli/application/addComponentToApp"))
        .addParameter("application", applicationName)
        .addParameter("component", componentName)
        .build();

    HttpPut httpPut = new HttpPut(uri);
    httpPut.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        throw new IOException("Failed to add component '" + componentName 
            + "' to application '" + applicationName + "'. Status: " + status + " - " + errorResponse);
      }
    }
  }

  /**
   * Removes a component from an application.
   * DELETE /cli/application/removeComponentFromApp?application={appName}&component={compName}
   * 
   * @param applicationName The application name.
   * @param componentName The component name to remove.
   * @throws IOException If the HTTP request fails.
   * @throws URISyntaxException If URI construction fails.
   */
  public void removeComponentFromApplication(String applicationName, String componentName) 
      throws IOException, URISyntaxException {
    if (applicationName == null || applicationName.isEmpty()) {
      throw new IllegalArgumentException("applicationName must not be null or empty");
    }
    if (componentName == null || componentName.isEmpty()) {
      throw new IllegalArgumentException("componentName must not be null or empty");
    }

    // Removal has no existence check; the server's status alone decides whether it failed.
    URI uri = new URIBuilder(joinUrl("cli/application/removeComponentFromApp"))
        .addParameter("application", applicationName)
        .addParameter("component", componentName)
        .build();

    HttpDelete httpDelete = new HttpDelete(uri);
    httpDelete.addHeader("Accept", "application/json");

    try (CloseableHttpResponse response = httpClient.execute(httpDelete)) {
      int status = response.getStatusLine().getStatusCode();
      if (!isSuccessStatus(status)) {
        String errorResponse = response.getEntity() != null ?
            EntityUtils.toString(response.getEntity()) : "No response body";
        throw new IOException("Failed to remove component '" + componentName 
            + "' from application '" + applicationName + "'. Status: " + status + " - " + errorResponse);
      }
    }
  }
}
