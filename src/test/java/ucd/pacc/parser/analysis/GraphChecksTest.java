/*
 * Runs small workflow designs, written as JSON with single quotes, through the same translation
 * the command line uses, and through the JSON parser for the server's own graph form. Each faulty
 * input must fail with a ParseException whose message names the offending step. Helpers build
 * steps as strings, source() turns them into a named reader, and assertRefused checks both the
 * exception type and the step="name" fragment in its message. The accepting test makes sure the
 * checks do not refuse a valid design that only looks suspicious.
 */
package ucd.pacc.parser.analysis;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import ucd.pacc.model.ParseSinkName;
import ucd.pacc.model.ParseSourceName;
import ucd.pacc.parser.ParseException;
import ucd.pacc.parser.ParseSink;
import ucd.pacc.parser.ReaderParseSource;
import ucd.pacc.parser.json.JsonParser;
import ucd.pacc.upload.TranslatorOptions;
import ucd.pacc.upload.UploaderFactory;

/**
 * The graph checks as the translations run them (a user design to the server's graph, and the
 * server's graph read back): each faulty design is refused with a parse error that names the step.
 */
class GraphChecksTest {

    /**
     * A success outcome that ends the graph, so a step given it leads to no other step.
     */
    private static final String FINISH = "{'finish':true}";

    /** A plugin step that goes on as given when it succeeds. */
    private static String plugin(String onSuccess) {
        // The properties are empty so the step adds no property faults of its own; onSuccess is
        // spliced in raw and must be an object text such as FINISH or "{'start':[...]}".
        return "{'type':'plugin','plugin':'Shell','command':'Run','properties':{},'on':{'success':" + onSuccess + "}}";
    }

    /**
     * The definitions are spliced between the brackets, so pass zero or more comma-separated
     * definition objects; the task always succeeds to the finish.
     */
    private static String manualTask(String propertyDefinitions) {
        return "{'type':'application-manual-task','notification-template':'T','property-definition':["
                + propertyDefinitions + "],'on':{'success':" + FINISH + "}}";
    }

    /**
     * Every single quote becomes a double quote, so a test text can never hold a literal
     * apostrophe.
     */
    private static ReaderParseSource source(String json) {
        return new ReaderParseSource(new ParseSourceName("test"), new StringReader(json.replace('\'', '"')));
    }

    /** As PacCMain runs it. */
    private static void translate(String design) throws Exception {
        // The output goes to a StringWriter that is never read; only whether translate throws
        // matters here.
        new UploaderFactory().create(source(design), new ParseSink(new ParseSinkName("out"), new StringWriter()),
                TranslatorOptions.none()).translate();
    }

    /**
     * Matching step="name" rather than the bare name ensures the error points at the expected
     * step, and the message is the failure text so a mismatch shows what was reported.
     */
    private static void assertRefused(Executable run, String step) {
        ParseException e = assertThrows(ParseException.class, run);
        assertTrue(e.getMessage().contains("step=\"" + step + "\""), e.getMessage());
    }

    /**
     * Each design is minimal, with a start step 'begin' that starts the step under test, so the
     * one fault shown is the only thing that can cause the refusal.
     */
    @Test
    void refusesFaultyDesigns() {
        // A step that takes the name of the graph's finish step.
        assertRefused(() -> translate("{'begin':{'type':'start','start':['finish']},'finish':" + plugin(FINISH) + "}"),
                "finish");
        // Two properties of one step with one name: only property definitions can repeat a name,
        // since the keys of "properties" cannot.
        assertRefused(() -> translate("{'begin':{'type':'start','start':['ask']},'ask':" + manualTask(
                "{'property-name':'p','property-type':'text'},{'property-name':'p','property-type':'text'}") + "}"),
                "ask");
        // A default that does not match its pattern.
        assertRefused(() -> translate("{'begin':{'type':'start','start':['ask']},'ask':" + manualTask(
                "{'property-name':'port','property-type':'text','default':'abc','pattern':'[0-9]+'}") + "}"),
                "ask");
        // A start of a missing step, a step that nothing starts, and two steps that start each other.
        assertRefused(() -> translate("{'begin':{'type':'start','start':['a']},'a':" + plugin("{'start':['nowhere']}") + "}"),
                "nowhere");
        // The test expects the error to name 'lonely', so starting 'finish' with no step of that
        // name must pass; the only fault left is that nothing starts 'lonely'.
        assertRefused(() -> translate("{'begin':{'type':'start','start':['finish']},'lonely':" + plugin(FINISH) + "}"),
                "lonely");
        // 'a' and 'b' start each other, and the refusal must name 'a', the step where 'begin'
        // enters the cycle.
        assertRefused(() -> translate("{'begin':{'type':'start','start':['a']},'a':" + plugin("{'start':['b']}")
                + ",'b':" + plugin("{'start':['a']}") + "}"), "a");
    }

    @Test
    void refusesFaultyServerGraphs() {
        // The server form gives each child a type and a name, and puts the links in a separate
        // edges list of from, to and type.
        String plugin = "{'type':'plugin','name':'a','pluginName':'Shell','commandName':'Run','properties':{}}";
        // The children array is left open so a case can add more children before closing it with
        // ']'.
        String head = "{'type':'graph','children':[{'type':'finish','name':'fin'}," + plugin;
        // This edge has no 'from' and leads into 'a'; both cases share it, so they differ only in
        // the fault under test.
        String startEdge = "{'to':'a','type':'SUCCESS'}";
        // An edge to a missing step, and two steps with one name.
        assertRefused(() -> new JsonParser().parse(source(head + "],'edges':[" + startEdge
                + ",{'from':'a','to':'nowhere','type':'SUCCESS'}]}")), "nowhere");
        // The plugin child is added twice, giving two children named 'a'; the edge to 'fin' keeps
        // every target present, so only the repeated name is at fault.
        assertRefused(() -> new JsonParser().parse(source(head + "," + plugin + "],'edges':[" + startEdge
                + ",{'from':'a','to':'fin','type':'SUCCESS'}]}")), "a");
    }

    /**
     * Both 'a' and 'b' start 'ask', so 'ask' is reached twice without a loop; a cycle check that
     * flagged any revisited step would refuse this. The default 80 matches [0-9]+.
     */
    @Test
    void acceptsTwoPathsThatMeet() {
        // Two steps that start the same step make no cycle, and a default that matches passes.
        assertDoesNotThrow(() -> translate("{'begin':{'type':'start','start':['a','b']},'a':" + plugin("{'start':['ask']}")
                + ",'b':" + plugin("{'start':['ask']}") + ",'ask':" + manualTask(
                        "{'property-name':'port','property-type':'text','default':'80','pattern':'[0-9]+'}") + "}"));
    }
}
