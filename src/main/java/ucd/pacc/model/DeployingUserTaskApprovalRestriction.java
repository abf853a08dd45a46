package ucd.pacc.model;

/** Only the user who started the deployment may approve the task.
 */
public class DeployingUserTaskApprovalRestriction implements TaskApprovalRestriction {
}
