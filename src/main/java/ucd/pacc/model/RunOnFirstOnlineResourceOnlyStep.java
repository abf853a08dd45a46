/*
 * Accessors for the run-on-first-online-resource-only flag that such steps share.
 */
package ucd.pacc.model;

/** A step that can be told to run on the first online resource only.
 */
public interface RunOnFirstOnlineResourceOnlyStep {
	boolean isRunOnFirstOnlineResourceOnly();

	void setRunOnFirstOnlineResourceOnly(boolean runOnFirstOnlineResourceOnly);
}
