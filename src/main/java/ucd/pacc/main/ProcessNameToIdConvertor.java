package ucd.pacc.main;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import ucd.pacc.util.ErrorHandler;

/**
 * This class is responsible to convert the process name to the process id.
 */
public class ProcessNameToIdConvertor {
    private final String processName;
    /**
     * Not final: it is only filled in when the id is found in a full listing (GENERIC,
     * APPLICATION_TEMPLATE, EXTERNAL_APPROVAL). For the other types it stays 0.
     */
    private int processVersion;
    private final ServerDataGetter dataGetter;
    private final ProcessType processType;
    private final ProcessMetaData metaData;

    public String getProcessName() {
        return processName;
    }

    public ProcessNameToIdConvertor(ProcessMetaData processMetaData, ServerDataGetter dataGetter) {
        // Whitespace is encoded the same way as names read from the server, so the equality checks
        // compare encoded forms, e.g. "My%20Process" with "My%20Process".
        this.processName = processMetaData.getProcessName().replaceAll("\\s", "%20");
        this.processType = processMetaData.getProcessType();
        this.metaData = processMetaData;
        this.dataGetter = dataGetter;
    }

    /**
     * Get the process id based on the process name provided by the user.
     * @return process id
     */
    public String getProcessId() {
        String processId = null;
        String url = getUrlForCommandType();
        try {
            String responseBody = dataGetter.getDataFromServer(url);
            processId = getProcessIdFromResponseBody(responseBody);
        } catch (ServerDataGetter.MissingDataException e) {
            // A 204 or 404 from the server is reported through ErrorHandler instead of being
            // passed to the caller.
            ErrorHandler.printErrorAndExit("The process may not exist for the " +processType + ".\nOr Else the Process name or "+processType+" name provided is wrong. Please verify");
        }
        return processId;
    }

    /**
     * Returns process version
     * @return process version
     */
    public int getProcessVersion() {
        return processVersion;
    }

    /**
     * Return process id from the Response body received from the server
     * The Server's response body is JSON.
     * The process name will be looked up in that JSON body and its Id will be returned
     *
     * @param responseBody JSON response from the server
     * @return process id
     * @throws RuntimeException if the processId can not be found from the response body
     *
     */
    private String getProcessIdFromResponseBody(String responseBody) {

        JsonReader jsonReader = Json.createReader(new StringReader(responseBody));
          // For the component and application static process response is of different type
        if ((processType == ProcessType.APPLICATION) || (processType == ProcessType.COMPONENT)) {
            JsonObject jsonObject = jsonReader.readObject();
            return jsonObject.getString("id");
        }
        // For all process JSON response
        if (processType == ProcessType.GENERIC || processType == ProcessType.APPLICATION_TEMPLATE || processType == ProcessType.EXTERNAL_APPROVAL) {
            // For these types the server returns the full list. The first element whose encoded
            // name matches wins, and its "version" is kept for getProcessVersion.
            JsonArray jsonArray = jsonReader.readArray();
            for (JsonObject processJson : jsonArray.getValuesAs(JsonObject.class)) {
                String currentProcessName = processJson.getString("name").replaceAll("\\s", "%20");
                if (currentProcessName.equals(this.processName)) {
                    String processId = processJson.getString("id");
                    this.processVersion = processJson.getInt("version");
                    return processId;
                }
            }
            // A name missing from the list ends in an unchecked exception, so no null id leaves
            // this branch.
            throw new RuntimeException("Unable to determine the process id for " + this.processName + " User can make changes to only existing processes");
        }

        // For the Component Template
        JsonObject jsonObject = jsonReader.readObject();
        JsonArray jsonArray = jsonObject.getJsonArray("processes");
        for ( JsonObject processJson : jsonArray.getValuesAs(JsonObject.class)) {
            String currentProcessName = processJson.getString("name").replaceAll("\\s", "%20");
            if (currentProcessName.equals(this.processName)) {
                // A path "a/b/xyz" gives "xyz". A path with no '/' is returned whole, because
                // lastIndexOf gives -1 and substring starts at 0.
                String path = processJson.getString("path");
                // the last part of the path is the processId
                return path.substring(path.lastIndexOf('/') + 1);
            }
        }
        // The throw that follows lets the method end on every path as Java requires, since the
        // compiler cannot tell whether this call returns.
        ErrorHandler.printErrorAndExit("Unable to determine the process id for process (" + this.processName + ").\nUser can download or make changes to only existing processes");
        throw new RuntimeException("Unable to determine the process id for " + this.processName + " User can make changes to only existing processes");
    }

    /**
     * The method returns different URL based on process type - APPLICATION, COMPONENT, GENERIC, APPLICATION_TEMPLATE, etc
     *
     * @return url
     * @throws RuntimeException if the commandType is not correct. Since enum is used should never come in this block
     */
    private String getUrlForCommandType() {
        // Parent names are encoded like the process name before going into the URL. GENERIC and
        // EXTERNAL_APPROVAL list all processes and need no parent.
        if (processType == ProcessType.GENERIC)
            return getGenericProcessUrl();
        else if (processType == ProcessType.COMPONENT)
            return getComponentProcessUrl(this.metaData.getParentName().replaceAll("\\s", "%20"));
        else if (processType == ProcessType.COMPONENT_TEMPLATE)
            return getComponentTemplateProcessUrl(this.metaData.getParentName().replaceAll("\\s", "%20"));
        else if (processType == ProcessType.APPLICATION_TEMPLATE)
            return getApplicationTemplateProcessUrl(this.metaData.getParentName().replaceAll("\\s", "%20"));
        else if (processType == ProcessType.APPLICATION) {
            return getApplicationProcessUrl(this.metaData.getParentName().replaceAll("\\s", "%20"));
        } else if (processType == ProcessType.EXTERNAL_APPROVAL) {
            return getExternalApprovalProcessUrl();
        }
        else
            throw new RuntimeException("Invalid commandType");
    }

    /**
     * @param applicationTemplate application template name
     * @return url
     */
    private String getApplicationTemplateProcessUrl(String applicationTemplate) {
        return "/rest/deploy/applicationTemplate/" + applicationTemplate + "/" + -1 + "/processes";
    }

    /**
     * @param componentTemplate component template name
     * @return url
     */
    private String getComponentTemplateProcessUrl(String componentTemplate) {
        return "/cli/componentTemplate/export?&componentTemplate=" + componentTemplate;
    }

    /**
     * This method will return the URL to get the application static process
     *
     * @param applicationName application name
     * @return url
     */
    private String getApplicationProcessUrl(String applicationName) {
        // Both names arrive already %20-encoded. Other reserved characters pass into the query
        // string unchanged.
        String url = "/cli/applicationProcess/info?application=" + applicationName + "&applicationProcess=" + this.processName;
        return url;
    }

    /**
     * This method will return the URL to get the component process from the Urban Code Deploy
     *
     * @param componentName component name
     * @return url
     */

    private String getComponentProcessUrl(String componentName) {
        return "/cli/componentProcess/info?component=" + componentName + "&componentProcess=" + this.processName;
    }

    /**
     * This method will return the URL to get the generic process from the Urban Code Deploy
     *
     * @return url
     */
    private String getGenericProcessUrl() {
        return "/cli/process";
    }

    private String getExternalApprovalProcessUrl() {
        return "/cli/externalApprovalProcess";
    }

}
