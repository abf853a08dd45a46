/*
 * Pairs a fixed role with an optional resource type that can be changed later.
 */
package ucd.pacc.model;

import java.util.Optional;

/** One role whose holders may approve a task, optionally narrowed to a resource role.
 */
public class RoleRestriction {
	private final RoleName role;
	private Optional<RoleName> resourceType = Optional.empty();

	public RoleRestriction(RoleName role) {
		this.role = role;
	}

	public RoleName getRole() {
		return role;
	}

	public Optional<RoleName> getResourceType() {
		return resourceType;
	}

	/**
	 * Stores the Optional as passed; pass Optional.empty() to clear the resource type.
	 */
	public void setResourceType(Optional<RoleName> resourceType) {
		this.resourceType = resourceType;
	}
}
