/*
 * Turns the process JSON read from the source into the user-facing process file. The raw object is
 * parsed into a StepGraph, and UcdToUserJsonConvertor converts that graph to a process design.
 * ScriptExtractor then handles script bodies under a directory named after the process.
 * ProcessDataHandler merges the design with the raw JSON. The setters must run before translate,
 * which is the only place processType, processName, parentName and outputFileType are read.
 */
package ucd.pacc.download;

import static java.util.Objects.requireNonNull;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;

import org.codehaus.jettison.json.JSONObject;

import ucd.pacc.main.ProcessType;
import ucd.pacc.model.StepGraph;
import ucd.pacc.parser.ParseException;
import ucd.pacc.parser.ParseSink;
import ucd.pacc.parser.ParseSource;
import ucd.pacc.parser.json.JsonParser;
import ucd.pacc.upload.Translator;
import ucd.pacc.upload.TranslatorOptions;
import ucd.pacc.util.FileTypeConverter;

public class Downloader implements Translator {

    private final ParseSource source;
    private final ParseSink sink;
    // Defaults for a translation that sets none of these (CcaPMain): a generic process named "process".
    String processType = ProcessType.GENERIC.toString();
    String processName = "process";
    String parentName = "";
    String outputFileType;







    public Downloader(
            final ParseSource source,
            final ParseSink sink,
            final TranslatorOptions options)
    {
        this.source = requireNonNull(source);
        this.sink = requireNonNull(sink);
        requireNonNull(options);
    }

    public void setProcessType(ProcessType  processType) {
        // Stored in the enum's string form, the same form as the GENERIC default.
        this.processType = processType.toString();
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public void setOutputFileType(String outputFileType) {
        this.outputFileType = outputFileType;
    }

    @Override
    public void translate() throws IOException, ParseException
    {

        // Getting json obtained from UCD
        JsonParser jsonParser = new JsonParser();
        // The source is read twice: here for the raw object that ProcessDataHandler merges, and
        // again below by JsonParser to build the step graph.
        JsonObject json = Json.createReader(source.getReader()).readObject();

        // this will convert the above original json to StepGraph
        StepGraph stepGraph = jsonParser.parse(source);

        // this will convert the above StepGraph to user json
        UcdToUserJsonConvertor ucdToUserJsonConvertor = new UcdToUserJsonConvertor(processName);
        ucdToUserJsonConvertor.process(stepGraph);

        // The process name also serves as the script output directory, so changing it through
        // setProcessName changes file paths too.
        String dir = processName;
        JSONObject processJsonDesign = ucdToUserJsonConvertor.getProcessJson();
        processJsonDesign = extractScriptFiles(processJsonDesign, dir);

        ProcessDataHandler processDataHandler = new ProcessDataHandler(processJsonDesign, processType, processName, parentName);
        String outputData = processDataHandler.addProcessConfiguration(json.toString());

        // A null file type, the default, goes to the JSON branch because Objects.equals handles
        // null; any value other than "yml" writes the JSON unchanged.
        if (Objects.equals(outputFileType, "yml")) {
            outputData = FileTypeConverter.jsonToYaml(outputData);
        }

        Writer writer = sink.getWriter();
        writer.write(outputData);
        writer.write("\n");



    }

    private JSONObject extractScriptFiles(JSONObject processJsonDesign, String dir) {


        ScriptExtractor scriptExtractor = new ScriptExtractor(processName, parentName);
        return scriptExtractor.extractScriptFilesFromProcessDesignJson(processJsonDesign, dir);
    }


}
