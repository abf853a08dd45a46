/*
 * Runs each download command against a StandIn server seeded with canned responses, then runs the
 * matching upload on the file it wrote and checks the logged requests. The seed is built once,
 * before the extension starts, by swapping quotes, expanding each Z code into an id and putting in
 * graphs translated from the SHELL and APP designs. start() points the shared ServerDataGetter at
 * the StandIn and writes the config that tests giving no credentials rely on. Downloads write
 * folders under the working directory named after each process, and stop() removes them.
 */
package ucd.pacc.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ucd.pacc.main.StandIn.find;
import static ucd.pacc.main.StandIn.ok;
import static ucd.pacc.main.StandIn.read;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import ucd.pacc.download.ProcessDataHandler;
import ucd.pacc.model.ParseSinkName;
import ucd.pacc.model.ParseSourceName;
import ucd.pacc.parser.ParseSink;
import ucd.pacc.parser.ReaderParseSource;
import ucd.pacc.upload.TranslatorOptions;
import ucd.pacc.upload.UploaderFactory;

/**
 * Each process command against the deploy-server stand-in: a download writes ./<process>/<file>
 * with its configuration and script files, then the upload of that file sends the requests checked
 * in the request log. The seeded process graphs are made from designs by the upload translator.
 */
class ProcessJobsTest {

    /**
     * Prefix that turns each Z code of the seed into an id of UUID shape: Z01 becomes this string
     * followed by 01, which brings the last group to twelve digits.
     */
    private static final String Z = "00000000-0000-0000-0000-0000000000";

    /**
     * Design of a process whose only step runs a Shell script; graph() turns its single quotes
     * into double ones.
     */
    private static final String SHELL = "{'start': {'type': 'start', 'start': ['stop']}, 'stop': {'type': 'plugin',"
            + " 'plugin': 'Shell', 'command': 'Shell', 'properties': {'scriptBody': 'echo stop'}, 'on': {'success': {'finish': []}}}}";

    /**
     * Design of an application process with one install-component step for the Pj Install process
     * of Pj Web.
     */
    private static final String APP = "{'start': {'type': 'start', 'start': ['install']}, 'install': {'type': 'install-component',"
            + " 'component': 'Pj Web', 'process': 'Pj Install', 'select-versions-without-inventory-status': 'Active',"
            + " 'on': {'success': {'finish': []}}}}";

    private static final String SEED = """
        {
         'GET cli/applicationProcess/info?application=Pj Shop&applicationProcess=Pj Deploy': {'id': 'Z01'},
         'GET cli/applicationProcess?application=Pj Shop': [{'name': 'Pj Deploy'}],
         'GET rest/deploy/applicationProcess/Z01/export': {'description': 'ships',
          'propDefs': [{'name': 'confirm', 'type': 'TEXT', 'value': 'yes'}], 'rootActivity': @app},
         'GET cli/componentProcess/info?component=Pj Web&componentProcess=Pj Install': {'id': 'Z02'},
         'GET cli/component/export?component=Pj Web': {'name': 'Pj Web', 'processes': [{'name': 'Pj Install'}]},
         'GET rest/deploy/componentProcess/Z02/export': {'defaultWorkingDir': '/srv/web', 'rootActivity': @shell},
         'GET cli/process': [{'id': 'Z03', 'name': 'Pj Night', 'version': 3}],
         'GET rest/process/Z03/3': {'notificationSchemeId': 'Z0a', 'teamMappings': [{'teamLabel': 'Ops'}],
          'properties': [{'name': 'workingDir', 'value': '/srv/night'}], 'rootActivity': @shell},
         'GET rest/notification/notificationScheme': [{'id': 'Z0a', 'name': 'Ops Alerts'}],
         'GET cli/externalApprovalProcess': [{'id': 'Z04', 'name': 'Pj Board', 'version': 1}],
         'GET rest/externalApprovalProcess/Z04/export': {'properties': [{'name': 'workingDir', 'value': '/srv/approvals'}],
          'rootActivity': @shell},
         'GET rest/deploy/applicationTemplate/Pj Tpl/-1/processes': [{'id': 'Z05', 'name': 'Pj Tpl Deploy', 'version': 1}],
         'GET rest/deploy/applicationProcess/Z05/-1': {'rootActivity': @app},
         'GET cli/componentTemplate/export?componentTemplate=Pj CTpl': {'processes': [{'name': 'Pj Tpl Install',
          'path': 'componentTemplates/Z0c/processes/Z06'}]},
         'GET rest/deploy/componentProcess/Z06/export': {'rootActivity': @shell}
        }""";

    /**
     * Because the field is static, JUnit starts the server once for the class, before start()
     * runs, and stops it after stop().
     */
    @RegisterExtension
    static final StandIn server = new StandIn(seed());

    /**
     * The getter in place before start(); stop() puts it back so other test classes see it again.
     */
    private static Object oldDataGetter;

    /**
     * The seed, with process graphs made from the designs by the upload translator.
     */
    private static String seed() {
        // Z is replaced before the graphs go in, so a capital Z inside a translated graph is left
        // alone; a translator failure becomes an unchecked exception because the static field
        // initialiser that calls seed() can't throw a checked one.
        try {
            return SEED.replace('\'', '"').replace("Z", Z).replace("@shell", graph(SHELL)).replace("@app", graph(APP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // ServerDataGetter keeps the first server it is given, so it is pointed at this stand-in.
        Field dataGetter = ServerDataGetter.class.getDeclaredField("dataGetter");
        dataGetter.setAccessible(true);
        // Saved for stop(); the null lets the next command create a fresh getter.
        oldDataGetter = dataGetter.get(null);
        dataGetter.set(null, null);
        // server.url is already set because the extension's beforeAll ran first, and user.home is
        // the StandIn folder, so every command in the class reads this config.
        ok(SetupConfigMain::main, "--server-url", server.url, "--user", "U", "--pass", "P",
                "--app-process-name", "Pj Deploy", "--app-process-application", "Pj Shop");
    }

    @AfterAll
    static void stop() throws Exception {
        Field dataGetter = ServerDataGetter.class.getDeclaredField("dataGetter");
        dataGetter.setAccessible(true);
        dataGetter.set(null, oldDataGetter);
        // Every folder a download in this class writes; files one test leaves behind are removed
        // only here.
        for (String dir : List.of("Pj Deploy", "Pj Install", "Pj Night", "Pj Board", "Pj Tpl Deploy", "Pj Tpl Install")) {
            StandIn.deleteTree(Paths.get(dir));
        }
    }

    /**
     * The server's process graph for a design, as PacCMain writes it.
     */
    private static String graph(String design) throws Exception {
        // Same translation as PacCMain, written into a StringWriter instead of stdout.
        StringWriter out = new StringWriter();
        new UploaderFactory().create(
                new ReaderParseSource(new ParseSourceName("design"), new StringReader(design.replace('\'', '"'))),
                new ParseSink(new ParseSinkName("graph"), out), TranslatorOptions.none()).translate();
        return out.toString();
    }

    @Test
    void applicationProcessFromContextAsYaml() throws IOException {
        // No names are given: the process and application come from the config written in start(),
        // and the file goes to ./Pj Deploy/app.yaml.
        ok(DownloadApplicationProcessMain::main, "app.yaml");
        Path file = Paths.get("Pj Deploy", "app.yaml");
        JsonObject design = read(file);
        assertEquals("Pj Shop", design.getString("application"));
        assertEquals("ships", design.getString("description"));
        // The exported rootActivity graph is read back into design form, so the install step names
        // its component process again.
        assertEquals("Pj Install", design.getJsonObject("process").getJsonObject("install").getString("process"));
        // Empty version presets, given as array text, mean none.
        Files.writeString(file, Files.readString(file) + "versionPresets: \"[]\"\n");

        // The second argument becomes the comment on the imported graph, as the last assertion
        // checks.
        JsonObject imported = find(server.upload(UploadApplicationProcessMain::main, file.toString(), "first cut"),
                "POST", "cli/applicationProcess/import");
        assertEquals("application=Pj Shop&processUpgradeType=UPGRADE_IF_EXISTS", imported.getString("query"));
        JsonObject body = imported.getJsonObject("body");
        assertEquals("Pj Deploy", body.getString("name"));
        assertEquals("confirm", body.getJsonArray("propDefs").getJsonObject(0).getString("name"));
        assertEquals("first cut", body.getJsonObject("rootActivity").getString("comment"));
    }

    @Test
    void componentProcessWithItsScriptFile() throws IOException {
        // Only the file name of the output path counts, as for the configuration downloads.
        ok(DownloadComponentProcessMain::main, server.creds("Pj Install", "Pj Web", server.folder.resolve("comp.json").toString()));
        // The file lands in a folder named after the process, whatever folder the given path
        // named.
        Path file = Paths.get("Pj Install", "comp.json");
        String scriptBody = read(file).getJsonObject("process").getJsonObject("stop").getJsonObject("properties")
                .getString("scriptBody");
        // The step's script is replaced by a reference: component, process and step names joined
        // by hyphens, with each space encoded as %20, under scriptFile/ and the process folder.
        assertEquals("scriptFile/Pj Install/Pj%20Web-Pj%20Install-stop.sh", scriptBody);
        Path script = Paths.get(scriptBody.substring("scriptFile/".length()));
        assertEquals("echo stop\n", Files.readString(script));
        // Editing the script on disk shows that the upload reads the file back into the graph
        // instead of sending the reference.
        Files.writeString(script, "echo halt\n");

        JsonObject body = find(server.upload(UploadComponentProcessMain::main, server.creds(file.toString())),
                "POST", "cli/componentProcess/import").getJsonObject("body");
        assertEquals("Pj Web", body.getString("component"));
        assertEquals("/srv/web", body.getString("defaultWorkingDir"));
        assertEquals("echo halt\n", body.getJsonObject("rootActivity").getJsonArray("children").getJsonObject(0)
                .getJsonObject("properties").getString("scriptBody"));
    }

    @Test
    void genericProcessWithItsNotificationScheme() throws IOException {
        ok(DownloadGenericProcessMain::main, "Pj Night", "night.json");
        Path file = Paths.get("Pj Night", "night.json");
        // The download swaps the scheme id for its name from the notificationScheme list, and the
        // upload maps the name back to the id Z0a.
        assertEquals("Ops Alerts", read(file).getString("notificationSchemeId"));

        List<JsonObject> log = server.upload(UploadGenericProcessMain::main, file.toString());
        JsonObject body = find(log, "PUT", "cli/process/import").getJsonObject("body");
        assertEquals(Z + "0a", body.getString("notificationSchemeId"));
        assertEquals("/srv/night", body.getJsonArray("properties").getJsonObject(0).getString("value"));
        assertEquals("Ops", body.getJsonArray("teamMappings").getJsonObject(0).getString("teamLabel"));
        // A second request names Z03, the id of the existing process, as existingId.
        assertEquals(Z + "03", find(log, "PUT", "rest/process").getJsonObject("body").getString("existingId"));
    }

    @Test
    void externalApprovalProcess() throws IOException {
        // creds prepends U, P and the server URL, so the arguments are user, password, URL,
        // process name and output file.
        ok(DownloadExternalApprovalProcessMain::main, server.creds("Pj Board", "board.yml"));
        Path file = Paths.get("Pj Board", "board.yml");
        assertEquals("true", read(file).getString("external_approval"));

        List<JsonObject> log = server.upload(UploadExternalApprovalProcessMain::main, server.creds(file.toString()));
        // The graph goes to the activities of process Z04 by id, and the other settings, such as
        // workingDir from the downloaded properties, go to an update that names the process.
        assertEquals("graph", find(log, "PUT", "rest/externalApprovalProcess/" + Z + "04/activities")
                .getJsonObject("body").getString("type"));
        JsonObject updated = find(log, "PUT", "cli/externalApprovalProcess/update");
        assertEquals("externalApprovalProcess=Pj Board", updated.getString("query"));
        assertEquals("/srv/approvals", updated.getJsonObject("body").getString("workingDir"));
    }

    @Test
    void applicationTemplateProcessFallsBackToItsGraph() throws IOException {
        // Empties the log so the checks below see only this download's requests.
        server.takeRequests();
        try {
            ok(DownloadApplicationTemplateProcessMain::main, server.creds("Pj Tpl Deploy", "Pj Tpl", "tpl.json"));
        } finally {
            // Every command in the JVM shares this static flag; setting it back even when the
            // download throws makes later tests start with it true.
            ProcessDataHandler.shouldHandleConfiguration = true;
        }
        List<JsonObject> log = server.takeRequests();
        // The seed has no export response for Z05, so after the export request the download falls
        // back to the Z05/-1 graph, and both requests must appear in the log.
        find(log, "GET", "rest/deploy/applicationProcess/" + Z + "05/export");
        find(log, "GET", "rest/deploy/applicationProcess/" + Z + "05/-1");
        Path file = Paths.get("Pj Tpl Deploy", "tpl.json");
        assertEquals("Pj Tpl", read(file).getString("application_template"));

        JsonObject saved = find(server.upload(UploadApplicationTemplateProcessMain::main, server.creds(file.toString())),
                "PUT", "rest/deploy/applicationProcess/" + Z + "05/saveActivities");
        // The install step of the APP design sits three levels of children deep in the saved body.
        assertEquals("install", saved.getJsonObject("body").getJsonArray("children").getJsonObject(0)
                .getJsonArray("children").getJsonObject(0).getJsonArray("children").getJsonObject(0).getString("name"));
    }

    @Test
    void componentTemplateProcess() throws IOException {
        ok(DownloadComponentTemplateProcessMain::main, "Pj Tpl Install", "Pj CTpl", "ctpl.json");
        Path file = Paths.get("Pj Tpl Install", "ctpl.json");
        // The seed gives this process id only as the last segment of its path, Z06, and the upload
        // saves activities under that id.
        assertEquals("Pj CTpl", read(file).getString("component_template"));

        JsonObject saved = find(server.upload(UploadComponentTemplateProcessMain::main, file.toString()),
                "PUT", "rest/deploy/componentProcess/" + Z + "06/saveActivities");
        assertEquals("stop", saved.getJsonObject("body").getJsonArray("children").getJsonObject(0).getString("name"));
    }

    @Test
    void everyProcessOfAnApplicationAComponentAndTheServer() throws IOException {
        // Each download of all processes writes one file per listed process, named from its owner,
        // the process name and the given extension, such as Pj Shop-Pj Deploy.yml.
        ok(DownloadApplicationProcessAllMain::main, "Pj Shop", "yml");
        ok(DownloadComponentProcessAllMain::main, server.creds("Pj Web", "json"));
        ok(DownloadGenericProcessAllMain::main, "json");

        assertEquals("Pj Deploy", read(Paths.get("Pj Deploy", "Pj Shop-Pj Deploy.yml")).getString("process-name"));
        assertEquals("Pj Web", read(Paths.get("Pj Install", "Pj Web-Pj Install.json")).getString("component"));
        assertEquals("Pj Night", read(Paths.get("Pj Night", "Pj Night.json")).getString("process-name"));
    }

    @Test
    void anUnknownProcessIsReported() {
        // The seed has no info response for Pj Gone, so this download reports the failure and
        // exits with 1.
        CliRun run = CliRun.run(DownloadApplicationProcessMain::main, server.creds("Pj Gone", "Pj Shop", "gone.json"));
        assertEquals(1, run.exitStatus);
        assertTrue(run.err.contains("The process may not exist for the APPLICATION."), run.err);

        // The generic download throws instead, and the exception passes through CliRun.run; the
        // name in its message is URL-encoded.
        RuntimeException listed = assertThrows(RuntimeException.class,
                () -> CliRun.run(DownloadGenericProcessMain::main, server.creds("Pj Gone", "gone.json")));
        assertTrue(listed.getMessage().startsWith("Unable to determine the process id for Pj%20Gone"), listed.getMessage());
    }
}
