package ucd.pacc.model;

/** Who may approve a manual task. The kinds are told apart by their classes.
 */
public interface TaskApprovalRestriction {
}
