package ucd.pacc.main;

import java.io.StringReader;
import java.util.ArrayList;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * Turns server JSON listings into lists of process names, kept as the server gives them.
 */
public class ProcessListFinder {

    /**
     * This method takes as input a Json array (as string) and
     * scans each object to extract the process names
     *
     * @param response Json array which contains the list of processes
     * @return ArrayList of all process names
     */
    public ArrayList<String> getAllProcess(String response){
        ArrayList<String> processList = new ArrayList<>();
        JsonReader jsonReader = Json.createReader(new StringReader(response));
        JsonArray jsonArray = jsonReader.readArray();
        return addProcessNames(jsonArray, processList);
    }


    /**
     * This method takes as input a Json Object (as string) and
     * scans its "processes" array to extract the process names
     *
     * @param response Json object which contains the processes
     * @return ArrayList of all component processes
     */
    public ArrayList<String> getAllComponentProcess(String response) {
        ArrayList<String> processList = new ArrayList<>();
        JsonReader jsonReader = Json.createReader(new StringReader(response));
        JsonObject jsonObject = jsonReader.readObject();
        JsonArray jsonArray = jsonObject.getJsonArray("processes");
        return addProcessNames(jsonArray, processList);
    }

    /**
     * Adds the name of each process in the array to the list
     *
     * @param jsonArray array of process objects
     * @param processList list the names are added to
     * @return the filled list
     */
    private ArrayList<String> addProcessNames(JsonArray jsonArray, ArrayList<String> processList) {
        // getValuesAs casts each element to JsonObject, so an array element that is not an object
        // throws ClassCastException.
        for ( JsonObject processJson : jsonArray.getValuesAs(JsonObject.class)) {
            // An element without a "name" string makes getString throw.
            String currentProcessName = processJson.getString("name");
            processList.add(currentProcessName);
        }
        return processList;
    }
}
