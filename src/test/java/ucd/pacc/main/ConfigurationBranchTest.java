/*
 * Covers failure and branch paths against a shared test server: a download of something the server
 * lacks exits with status 1 and leaves an existing file alone, and an upload of an unknown entity
 * asks for a create. Invalid URLs, file types and missing context names are refused with status 1
 * before any request is sent.
 */
package ucd.pacc.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ucd.pacc.main.StandIn.find;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The branches the configuration commands rest on, against the deploy-server stand-in: an entity
 * the server lacks, create versus update on upload, and arguments refused before any request.
 */
class ConfigurationBranchTest {

    /**
     * One seeded answer: looking up the resource template Base Res by name returns it with an id,
     * so an upload naming it as parent can resolve that name.
     */
    private static final String SEED = """
        {"GET cli/resourceTemplate?template=Base Res": {"id": "00000000-0000-0000-0000-0000000000e1", "name": "Base Res"}}""";

    /**
     * A static extension field, so a single server serves every test in the class, and each test
     * reads its own requests through takeRequests.
     */
    @RegisterExtension
    static final StandIn server = new StandIn(SEED);

    @Test
    void entityMissingOnServerFailsTheDownloadAndKeepsAnEarlierFile() throws IOException {
        // Writes {} at ./Cac Missing/m.json first, so the test can show that the failing downloads
        // leave an existing file as it was.
        Path earlier = Files.writeString(Files.createDirectories(Path.of("Cac Missing")).resolve("m.json"), "{}");
        // The seed has no export for Cac Missing, so the component download exits with status 1.
        CliRun run = CliRun.run(DownloadComponentMain::main, "U", "P", server.url, "Cac Missing", "m.json");
        // Writes to the same file; the lookup of No Tpl fails as well.
        CliRun template = CliRun.run(DownloadEnvironmentTemplateMain::main, "U", "P", server.url, "No Tpl", "Cac Missing", "m.json");
        String kept = Files.readString(earlier);
        // Deleted before the assertions, so a failed assertion does not leave the directory
        // behind.
        StandIn.deleteTree(Path.of("Cac Missing"));
        assertEquals(List.of(1, 1), List.of(run.exitStatus, template.exitStatus));
        assertTrue(run.err.contains("No component named 'Cac Missing' was returned by the server."), run.err);
        assertTrue(template.err.contains("Application template 'No Tpl' not found on server."), template.err);
        assertEquals("{}", kept);
        // The export request was still sent with the name in its query, so the failure came from
        // the server's empty answer and not from argument checks.
        assertEquals("component=Cac Missing", find(server.takeRequests(), "GET", "cli/component/export").getString("query"));
    }

    @Test
    void uploadCreatesWhatTheServerLacks() throws IOException {
        // c.json names a component the seed does not know, and the import is sent with
        // disposition=create rather than update.
        Path component = Files.writeString(server.folder.resolve("c.json"), "{\"name\": \"New Comp\"}");
        CliRun.run(UploadComponentMain::main, "U", "P", server.url, component.toString());
        assertEquals("disposition=create", find(server.takeRequests(), "PUT", "cli/component/import").getString("query"));

        Path template = Files.writeString(server.folder.resolve("rt.json"),
                "{\"template\": {\"name\": \"New Res\", \"parent-template-name\": \"Base Res\"}}");
        // The plain stand-in keeps nothing, so the read-back after the create fails the run.
        CliRun.run(UploadResourceTemplateMain::main, "U", "P", server.url, template.toString());
        // The create body carries the new name together with the parent id resolved through the
        // seeded lookup of Base Res.
        JsonObject created = find(server.takeRequests(), "PUT", "cli/resourceTemplate/create").getJsonObject("body");
        assertEquals("New Res", created.getString("name"));
        assertEquals("00000000-0000-0000-0000-0000000000e1", created.getString("parentId"));
    }

    @Test
    void badUrlOrFileTypeIsRefusedBeforeAnyRequest() throws IOException {
        Path text = Files.writeString(server.folder.resolve("app.txt"), "{}");
        // "ftp" fails the scheme test in isValidUrl, while e.txt and app.txt fail the
        // .json/.yaml/.yml check.
        CliRun badUrl = CliRun.run(DownloadApplicationMain::main, "U", "P", "ftp://127.0.0.1", "Shop", "a.json");
        CliRun badOutput = CliRun.run(DownloadEnvironmentMain::main, "U", "P", server.url, "Prod", "Shop", "e.txt");
        CliRun badInput = CliRun.run(UploadApplicationTemplateMain::main, "U", "P", server.url, text.toString());
        assertTrue(badUrl.err.contains("The Server Url provided is invalid."), badUrl.err);
        assertTrue(badOutput.err.contains("Invalid output file type"), badOutput.err);
        assertTrue(badInput.err.contains("Invalid input file type"), badInput.err);
        assertEquals(List.of(1, 1, 1), List.of(badUrl.exitStatus, badOutput.exitStatus, badInput.exitStatus));
        // The log is empty, so all three checks run before the server is contacted.
        assertEquals(List.of(), server.takeRequests());
    }

    @Test
    void contextFormWithoutANameIsRefused() throws IOException {
        // Saves the server URL and login as context without an application or component name; the
        // result of this run is not checked.
        CliRun.run(SetupConfigMain::main, "--server-url", server.url, "--user", "U", "--pass", "P");
        // Only an output file is given, so the name has to come from context, and the context has
        // none.
        CliRun application = CliRun.run(DownloadApplicationMain::main, "a.json");
        CliRun component = CliRun.run(DownloadComponentMain::main, "c.json");
        assertTrue(application.err.contains("application-name is required. Provide as argument or set in context"
                + " using 'cac setup --application <name>'"), application.err);
        assertTrue(component.err.contains("component-name is required. Provide as argument or set in context"
                + " using 'cac setup --component <name>'"), component.err);
        assertEquals(List.of(1, 1), List.of(application.exitStatus, component.exitStatus));
        assertEquals(List.of(), server.takeRequests());
    }
}
