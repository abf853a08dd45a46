/*
 * Holds a role-based approval restriction: the fixed approval type decides which roles are meant,
 * and roles are added one at a time after construction.
 */
package ucd.pacc.model;

import java.util.ArrayList;
import java.util.List;

/** Holders of the listed roles, of the environment, application or component, may approve the
 * task.
 */
public class RoleBasedTaskApprovalRestriction implements TaskApprovalRestriction {
	private final RoleBasedTaskApprovalType type;
	/**
	 * Kept in the order added; duplicates are kept.
	 */
	private final List<RoleRestriction> restrictions = new ArrayList<>();

	public RoleBasedTaskApprovalRestriction(RoleBasedTaskApprovalType type) {
		this.type = type;
	}

	/** The server's "contextType" value. */
	public String getJsonKeyword() {
		return type.getJsonKeyword();
	}

	public void addRestriction(RoleRestriction restriction) {
		restrictions.add(restriction);
	}

	/**
	 * Returns the stored list itself, so changes made through it change this restriction.
	 */
	public List<RoleRestriction> getRestrictions() {
		return restrictions;
	}
}
