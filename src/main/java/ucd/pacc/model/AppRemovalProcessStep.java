/*
 * Lets removal steps expose a removal type, whose exact kind each implementation fixes through its
 * type argument.
 */
package ucd.pacc.model;

/** A step that removes versions, in the way its removal type says.
 */
public interface AppRemovalProcessStep<R extends RemovalType> {
	R getRemovalType();
}
