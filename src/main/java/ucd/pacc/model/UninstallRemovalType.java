/*
 * Gives each uninstall removal kind a PAC keyword and a JSON keyword; getForJsonKeyword maps the
 * JSON spelling back through ModelValueEnum.
 */
package ucd.pacc.model;

/** Which versions an uninstall step removes: those selected with the process, or all that exist.
 */
public enum UninstallRemovalType implements RemovalType {
	SELECTED("selected-with-process", "SELECTED"),
	ALL_EXISTING("all", "ALL_EXISTING");

	private final String pacKeyword;
	private final String jsonKeyword;

	private UninstallRemovalType(String pacKeyword, String jsonKeyword) {
		this.pacKeyword = pacKeyword;
		this.jsonKeyword = jsonKeyword;
	}

	/**
	 * For example, "ALL_EXISTING" is expected to give ALL_EXISTING, the PAC form of which is
	 * "all".
	 */
	public static UninstallRemovalType getForJsonKeyword(String text) {
		return ModelValueEnum.getForJsonKeyword(UninstallRemovalType.class, text);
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
