package ucd.pacc.model;

/** Marks a step that is applied to many components, chosen by component tag.
 */
public interface MultiComponentStep {
}
