package ucd.pacc.model;

/** Which versions a removal step (uninstall or rollback) removes.
 */
public interface RemovalType extends ModelValueEnum {
}
