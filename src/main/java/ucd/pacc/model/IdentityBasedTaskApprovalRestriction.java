/*
 * Gathers users and groups in two separate growing lists; names are not checked for null, and
 * duplicates are kept.
 */
package ucd.pacc.model;

import java.util.ArrayList;
import java.util.List;

/** The listed users and the members of the listed groups may approve the task; both lists keep
 * the order the names were added in.
 */
public class IdentityBasedTaskApprovalRestriction implements TaskApprovalRestriction {
	private final List<UserName> users = new ArrayList<>();
	private final List<GroupName> groups = new ArrayList<>();

	public void addUser(UserName user) {
		users.add(user);
	}

	public List<UserName> getUsers() {
		// Both getters return the lists themselves, not copies, so changes made through them alter
		// this restriction.
		return users;
	}

	public void addGroup(GroupName group) {
		groups.add(group);
	}

	public List<GroupName> getGroups() {
		return groups;
	}
}
