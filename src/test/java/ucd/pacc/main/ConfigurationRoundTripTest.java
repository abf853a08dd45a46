/*
 * Each test checks one rule in both directions: server ids in the export become names in the
 * downloaded file, and the upload turns those names back into ids through the seeded lookups,
 * which the assertions read from the request log. All tests share one server and the working
 * directory. The first two store context through SetupConfigMain, which this class never clears,
 * and downloaded directories remain until removeDownloads runs.
 */
package ucd.pacc.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ucd.pacc.main.StandIn.find;
import static ucd.pacc.main.StandIn.ok;
import static ucd.pacc.main.StandIn.read;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Each configuration command pair against the deploy-server stand-in: the download writes
 * ./<name>/<file>, then the upload of that file sends the requests checked in the request log.
 */
class ConfigurationRoundTripTest {

    /**
     * A shared 34-character prefix; appending two more characters gives a full id in UUID form,
     * such as Z + "e2".
     */
    private static final String Z = "00000000-0000-0000-0000-0000000000";

    /**
     * Each key names a request as method, path and query. The replace calls turn every ' into "
     * and every capital Z into the prefix, so 'Ze1' becomes the full id ending in e1. Seed text
     * therefore cannot hold an apostrophe or a capital Z that is meant literally.
     */
    private static final String SEED = """
        {
         'GET cli/application/export?application=Cac Shop': {'name': 'Cac Shop', 'useWizard': false,
          'propSheet': {'properties': [{'name': 'greeting', 'value': 'hello', 'secure': false}]},
          'components': [{'name': 'Web Frontend'}], 'tags': [{'name': 'old'}], 'webhooks': [{'url': 'http://hook',
          'environments': ['Prod'], 'webhookTemplate': {'name': 'h', 'type': 'PROCESS_FAILED', 'body': 'down'}}]},
         'GET cli/component/export?component=Web Frontend': {'name': 'Web Frontend', 'description': 'pages',
          'propSheetGroup': {'propSheets': [{'name': 'custom', 'properties': [{'name': 'owner', 'value': 'ops'}]}]}},
         'GET cli/component/export?component=Api': {'name': 'Api'},
         'GET cli/componentTemplate/export?componentTemplate=Java Tpl': {'name': 'Java Tpl',
          'envPropDefs': [{'name': 'port', 'type': 'TEXT', 'value': '8080'}]},
         'GET cli/resourceTemplate?template=Base Res': {'id': 'Ze1', 'name': 'Base Res', 'parent': null},
         'GET cli/resourceTemplate?template=Web Res': {'id': 'Ze2', 'name': 'Web Res', 'parent': {'name': 'Base Res'},
          'propSheetDef': {'id': 'Zf1'}, 'propDefs': [{'id': 'Zf2', 'name': 'host', 'type': 'TEXT', 'value': 'localhost'}]},
         'GET cli/resourceTemplate?template=Ze2': {'id': 'Ze2', 'name': 'Web Res'},
         'GET rest/deploy/applicationTemplate/App Tpl': {'id': 'Zb1', 'name': 'App Tpl', 'notificationSchemeId': 'Z91',
          'propDefs': [{'id': 'Zb3', 'name': 'region', 'type': 'TEXT'}],
          'environmentTemplates': [{'id': 'Zb4', 'name': 'Env Tpl'}],
          'tagRequirements': [{'tag': {'name': 'web'}, 'number': 1, 'type': 'EQUALS'}],
          'PropSheetDef': {'id': 'Zb5', 'path': 'applicationTemplates/Zb1/propSheetDef'}},
         'GET rest/notification/notificationScheme': [{'id': 'Z91', 'name': 'Loud'}],
         'GET cli/environmentTemplate/info?environmentTemplate=Zb4': {'name': 'Env Tpl', 'cleanupCountToKeep': 2,
          'externalApprovalAgent': 'Za9', 'propDefs': [{'name': 'tier', 'type': 'TEXT'}], 'resourceTemplateId': 'Ze2'},
         'GET cli/environmentTemplate/gate?environmentTemplate=Zb4': {'AND': ['Z71']},
         'GET cli/agentCLI/info?agent=Za9': {'id': 'Za9', 'name': 'approver'},
         'GET cli/agentCLI/info?agent=approver': {'id': 'Za9', 'name': 'approver'},
         'GET rest/deploy/status/versionStatuses': [{'id': 'Z71', 'name': 'Passed', 'type': 'VERSION'}],
         'GET rest/deploy/status/snapshotStatuses': [],
         'GET cli/application/info?application=Cac Shop': {},
         'GET cli/environment/info?environment=Prod&application=Cac Shop': {'id': 'Z21', 'name': 'Prod',
          'exemptProcessesArray': [{'id': 'Z31', 'name': 'Deploy'}], 'gate': {'OR': [{'type': 'VERSION', 'name': 'Passed'}]},
          'extendedSecurity': {'teams': [{'teamLabel': 'Ops', 'resourceRoleLabel': 'Admin'}]}},
         'GET cli/environment/getProperties?environment=Prod&application=Cac Shop': [{'name': 'db', 'value': 'pg'}],
         'GET cli/environment/getBaseResources?environment=Prod&application=Cac Shop': [{'path': '/web/prod'}],
         'GET cli/deploymentTrigger?environment=Z21': [{'id': 'Z41', 'component': {'name': 'Web Frontend'},
          'applicationProcess': {'name': 'Deploy'}, 'executingUser': {'name': 'admin'}}],
         'GET cli/applicationProcess/info?application=Cac Shop&applicationProcess=Deploy': {'id': 'Z31'}
        }""".replace('\'', '"').replace("Z", Z);

    /**
     * Static, so one server and its seed serve every test here.
     */
    @RegisterExtension
    static final StandIn server = new StandIn(SEED);

    @AfterAll
    static void removeDownloads() throws IOException {
        // Downloads go into directories named after the entity under the working directory, so
        // each download target used above needs an entry in this list to be removed.
        for (String dir : List.of("Cac Shop", "Web Frontend", "Java Tpl", "Base Res", "Web Res", "App Tpl", "Prod", "Env Tpl")) {
            StandIn.deleteTree(Paths.get(dir));
        }
    }

    @Test
    void applicationFromContext() throws IOException {
        // Saves the server, login and application name as context, so the download below needs
        // only the file name.
        ok(SetupConfigMain::main, "--server-url", server.url, "--user", "U", "--pass", "P", "--application", "Cac Shop");
        ok(DownloadApplicationMain::main, "shop.json");
        Path file = Paths.get("Cac Shop", "shop.json");
        // The properties from the export's propSheet appear in the file as a top-level properties
        // array.
        assertEquals("hello", read(file).getJsonArray("properties").getJsonObject(0).getString("value"));
        // The export lists a single component, and the file holds it as a plain string.
        assertEquals("Web Frontend", read(file).getString("components"));
        // Edits the file as text, swapping the component to Api and the tag old to new, so the
        // upload has one thing to add and one to remove for each.
        Files.writeString(file, Files.readString(file).replace("Web Frontend", "Api").replace("\"old\"", "\"new\""));

        // upload runs the command and returns the requests it logged.
        List<JsonObject> log = server.upload(UploadApplicationMain::main, file.toString());
        // The seed answers the info lookup for Cac Shop, and the import is sent as an update.
        assertEquals("disposition=update", find(log, "PUT", "cli/application/import").getString("query"));
        // The property value from the file is also set on its own through propValue.
        assertEquals("hello", find(log, "PUT", "cli/application/propValue").getJsonObject("body").getString("value"));
        // Membership changes go out as separate requests: Api is added, and Web Frontend, which
        // the server still lists, is removed.
        assertEquals("application=Cac Shop&component=Api",
                find(log, "PUT", "cli/application/addComponentToApp").getString("query"));
        assertEquals("application=Cac Shop&component=Web Frontend",
                find(log, "DELETE", "cli/application/removeComponentFromApp").getString("query"));
        // Tags follow the same pattern: new is added and old is deleted.
        assertEquals("application=Cac Shop&tag=new", find(log, "PUT", "cli/application/tag").getString("query"));
        assertEquals("application=Cac Shop&tag=old", find(log, "DELETE", "cli/application/tag").getString("query"));
        // The webhook template body travels from the export through the file into the import body
        // unchanged.
        assertEquals("down", find(log, "PUT", "cli/application/import").getJsonObject("body").getJsonArray("webhooks")
                .getJsonObject(0).getJsonObject("webhookTemplate").getString("body"));
    }

    @Test
    void componentFromContext() throws IOException {
        // Sets the component as context in place of an application.
        ok(SetupConfigMain::main, "--server-url", server.url, "--user", "U", "--pass", "P", "--component", "Web Frontend");
        ok(DownloadComponentMain::main, "c.yaml");
        Path file = Paths.get("Web Frontend", "c.yaml");
        assertEquals("pages", read(file).getString("description"));
        // The owner property from the custom sheet is read at properties.component.owner.
        assertEquals("ops", read(file).getJsonObject("properties").getJsonObject("component").getJsonObject("owner")
                .getString("value"));
        // A number as the value and "true" as text for secure, as a user may write them.
        Files.writeString(file, Files.readString(file).replace("\"ops\"", "7").replace("secure: false", "secure: \"true\""));

        // The upload coerces the edited values: the number 7 arrives as the string "7", and the
        // text "true" arrives as a boolean.
        JsonObject body = find(server.upload(UploadComponentMain::main, file.toString()), "PUT", "cli/component/import")
                .getJsonObject("body");
        JsonObject owner = body.getJsonObject("propSheetGroup").getJsonArray("propSheets").getJsonObject(0)
                .getJsonArray("properties").getJsonObject(0);
        assertEquals("7", owner.getString("value"));
        assertEquals(true, owner.getBoolean("secure"));
    }

    @Test
    void componentTemplate() throws IOException {
        // The explicit-argument form, built by server.creds around the template name and file.
        ok(DownloadComponentTemplateMain::main, server.creds("Java Tpl", "ct.yml"));
        Path file = Paths.get("Java Tpl", "ct.yml");
        // The export's envPropDefs appear in the file under properties.environment.
        assertEquals("port", read(file).getJsonObject("properties").getJsonArray("environment").getJsonObject(0)
                .getString("name"));

        List<JsonObject> log = server.upload(UploadComponentTemplateMain::main, server.creds(file.toString()));
        JsonObject imported = find(log, "PUT", "cli/componentTemplate/import");
        assertEquals("disposition=update", imported.getString("query"));
        // The default value 8080 survives the round trip back into envPropDefs.
        assertEquals("8080", imported.getJsonObject("body").getJsonArray("envPropDefs").getJsonObject(0).getString("value"));
    }

    @Test
    void resourceTemplate() throws IOException {
        // Base Res has a null parent in the seed, and the file records that as an empty
        // parent-template-name.
        ok(DownloadResourceTemplateMain::main, server.creds("Base Res", "base.json"));
        assertEquals("", read(Paths.get("Base Res", "base.json")).getJsonObject("template").getString("parent-template-name"));
        ok(DownloadResourceTemplateMain::main, server.creds("Web Res", "rt.json"));
        Path file = Paths.get("Web Res", "rt.json");
        // Web Res has Base Res as its parent, and the file refers to it by name.
        assertEquals("Base Res", read(file).getJsonObject("template").getString("parent-template-name"));

        List<JsonObject> log = server.upload(UploadResourceTemplateMain::main, server.creds(file.toString()));
        JsonObject updated = find(log, "PUT", "cli/resourceTemplate/update").getJsonObject("body");
        // The update targets Web Res's id e2 and turns the parent name back into Base Res's id e1
        // through the seeded lookup by name.
        assertEquals(Z + "e2", updated.getString("existingId"));
        assertEquals(Z + "e1", updated.getString("parentId"));
        // The host property definition is updated under the template's propSheetDef id f1, with
        // its own id f2 as existingId.
        assertEquals(Z + "f2", find(log, "PUT", "property/propSheetDef/" + Z + "f1/propDefs/host")
                .getJsonObject("body").getString("existingId"));
    }

    @Test
    void applicationTemplate() throws IOException {
        ok(DownloadApplicationTemplateMain::main, server.creds("App Tpl", "at.yaml"));
        Path file = Paths.get("App Tpl", "at.yaml");
        // The file holds the scheme's name, Loud, which the download resolved from the id Z91
        // through the notificationScheme list.
        assertEquals("Loud", read(file).getString("notificationSchemeName"));

        List<JsonObject> log = server.upload(UploadApplicationTemplateMain::main, server.creds(file.toString()));
        JsonObject updated = find(log, "PUT", "cli/applicationTemplate/update");
        // The update addresses the template by name in its query and sends the scheme by name in
        // its body.
        assertEquals("applicationTemplate=App Tpl", updated.getString("query"));
        assertEquals("Loud", updated.getJsonObject("body").getString("notificationScheme"));
        // The tag requirement type passes through unchanged.
        assertEquals("EQUALS", updated.getJsonObject("body").getJsonArray("tagRequirements").getJsonObject(0).getString("type"));
        // In the PUT path the PropSheetDef path applicationTemplates/Zb1/propSheetDef appears as
        // applicationTemplates&Zb1&propSheetDef.-1, and the body carries that sheet's id b5 as
        // definitionGroupId.
        assertEquals(Z + "b5", find(log, "PUT", "property/propSheetDef/applicationTemplates&" + Z
                + "b1&propSheetDef.-1/propDefs/region").getJsonObject("body").getString("definitionGroupId"));
    }

    @Test
    void environment() throws IOException {
        // An environment is named together with its application, Prod in Cac Shop.
        ok(DownloadEnvironmentMain::main, server.creds("Prod", "Cac Shop", "env.json"));
        Path file = Paths.get("Prod", "env.json");
        JsonObject env = read(file);
        // Environment properties are keyed by name in the file.
        assertEquals("pg", env.getJsonObject("environment-properties").getJsonObject("db").getString("value"));
        // The path of a base resource is written under name.
        assertEquals("/web/prod", env.getJsonArray("baseResources").getJsonObject(0).getString("name"));
        // The trigger's application process is written by name.
        assertEquals("Deploy", env.getJsonArray("deploymentTriggers").getJsonObject(0).getString("applicationProcess"));

        List<JsonObject> log = server.upload(UploadEnvironmentMain::main, server.creds(file.toString()));
        // Exempt process names turn back into ids: the seed answers the applicationProcess info
        // lookup for Deploy with id 31.
        assertEquals(Z + "31", find(log, "PUT", "cli/environment/update").getJsonObject("body")
                .getJsonArray("exemptProcessesArray").getString(0));
        assertEquals("pg", find(log, "PUT", "cli/environment/propValue").getJsonObject("body").getString("value"));
        // Base resources and teams are addressed through the environment id 21 from the info
        // lookup, not through its name.
        assertEquals("environment=" + Z + "21&resource=/web/prod",
                find(log, "PUT", "cli/environment/addBaseResource").getString("query"));
        assertEquals("environment=" + Z + "21&team=Ops", find(log, "PUT", "cli/environment/teams").getString("query"));
        // The gate entry of type VERSION named Passed resolves to status id 71 through
        // versionStatuses.
        assertEquals(Z + "71", find(log, "POST", "cli/environment/gate").getJsonObject("body").getJsonArray("OR").getString(0));
        // The old trigger 41 is deleted and a new one is posted with the process id, rather than
        // being edited in place.
        find(log, "DELETE", "cli/deploymentTrigger/" + Z + "41");
        assertEquals(Z + "31", find(log, "POST", "cli/deploymentTrigger").getJsonObject("body").getString("applicationProcess"));
    }

    @Test
    void environmentTemplate() throws IOException {
        // The environment template is reached through App Tpl, whose environmentTemplates list
        // gives Env Tpl the id b4 used by the seeded lookups.
        ok(DownloadEnvironmentTemplateMain::main, server.creds("App Tpl", "Env Tpl", "et.yml"));
        Path file = Paths.get("Env Tpl", "et.yml");
        JsonObject tpl = read(file);
        // The resourceTemplateId e2 becomes the name Web Res through the seeded lookup by id.
        assertEquals("Web Res", tpl.getString("resourceTemplateName"));
        // Gate ids under AND become status objects that carry their names.
        assertEquals("Passed", tpl.getJsonObject("gate").getJsonArray("AND").getJsonObject(0).getString("name"));

        List<JsonObject> log = server.upload(UploadEnvironmentTemplateMain::main, server.creds(file.toString()));
        JsonObject updated = find(log, "PUT", "cli/environmentTemplate/update");
        // The update addresses the template by its id b4, not by its name.
        assertEquals("environmentTemplate=" + Z + "b4", updated.getString("query"));
        // Web Res resolves back to e2, and the agent approver resolves back to a9 through the
        // agentCLI lookup by name.
        assertEquals(Z + "e2", updated.getJsonObject("body").getString("resourceTemplate"));
        assertEquals(Z + "a9", updated.getJsonObject("body").getString("externalApprovalAgent"));
        // Property definitions go in a separate request whose body is an array.
        assertEquals("tier", find(log, "PUT", "cli/environmentTemplate/propSheetDef").getJsonArray("body")
                .getJsonObject(0).getString("name"));
        assertEquals(Z + "71", find(log, "POST", "cli/environmentTemplate/gate").getJsonObject("body")
                .getJsonArray("AND").getString(0));
    }
}
