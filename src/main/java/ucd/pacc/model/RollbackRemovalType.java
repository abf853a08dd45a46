/*
 * Gives each rollback removal kind a PAC keyword and a JSON keyword. getForJsonKeyword maps the
 * JSON spelling back to a constant through ModelValueEnum.
 */
package ucd.pacc.model;

/** How a rollback step removes versions: drop undesired incremental versions, or put back the last
 * deployed one.
 */
public enum RollbackRemovalType implements RemovalType {
	UNDESIRED("remove-undesired-incremental-versions", "UNDESIRED"),
	LAST_DEPLOYED("replace-with-last-deployed", "LAST_DEPLOYED");

	private final String pacKeyword;
	private final String jsonKeyword;

	private RollbackRemovalType(String pacKeyword, String jsonKeyword) {
		this.pacKeyword = pacKeyword;
		this.jsonKeyword = jsonKeyword;
	}

	/**
	 * For example, "LAST_DEPLOYED" is expected to give LAST_DEPLOYED, the PAC form of which is
	 * "replace-with-last-deployed".
	 */
	public static RollbackRemovalType getForJsonKeyword(String text) {
		return ModelValueEnum.getForJsonKeyword(RollbackRemovalType.class, text);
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
