package ucd.pacc.model;

/** A step whose component process sits inside a special activity in the server's JSON, such as a
 * version iterator or a configuration diff.
 */
public interface JsonSpecialActivityStep {
	/** The special activity's "type" in the server's JSON. */
	String getJsonSpecialActivityKeyword();

	/** Whether the special activity carries the step's component name. */
	boolean isComponentRequired();
}
