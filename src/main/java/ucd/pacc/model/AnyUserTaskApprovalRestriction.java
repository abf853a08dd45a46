package ucd.pacc.model;

/** Any user may approve the task.
 */
public class AnyUserTaskApprovalRestriction implements TaskApprovalRestriction {
}
