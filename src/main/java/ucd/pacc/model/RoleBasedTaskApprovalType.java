/*
 * Maps each kind of role-based approval to two spellings. The PAC keyword is the text form and the
 * JSON keyword is the server's value. getForJsonKeyword turns the JSON spelling back into a
 * constant through the shared ModelValueEnum helper.
 */
package ucd.pacc.model;

/** Whose roles a role-based approval restriction refers to: the environment's, the application's
 * or the component's.
 */
public enum RoleBasedTaskApprovalType implements ModelValueEnum {
	ENVIRONMENT("environment-roles", "ENVIRONMENT"),
	APPLICATION("application-roles", "APPLICATION"),
	COMPONENT("component-roles", "COMPONENT");

	private final String pacKeyword;
	private final String jsonKeyword;

	private RoleBasedTaskApprovalType(String pacKeyword, String jsonKeyword) {
		this.pacKeyword = pacKeyword;
		this.jsonKeyword = jsonKeyword;
	}

	/**
	 * For example, "APPLICATION" is expected to give APPLICATION, since that is the only constant
	 * with that JSON keyword.
	 */
	public static RoleBasedTaskApprovalType getForJsonKeyword(String text) {
		return ModelValueEnum.getForJsonKeyword(RoleBasedTaskApprovalType.class, text);
	}

	@Override
	public String getPacKeyword() {
		return pacKeyword;
	}

	@Override
	public String getJsonKeyword() {
		return jsonKeyword;
	}
}
