/*
 * Maps each selection mode between its PAC keyword and the server's JSON value; getForJsonKeyword
 * turns a JSON value back into a constant.
 */
package ucd.pacc.model;

/** Which resources a changed-component selection runs on: all of them, or only those where the
 * component changed.
 */
public enum ChangedComponentResourceSelectionMode implements ModelValueEnum {
	ALL("all", "ALL"),
	WITH_CHANGED_COMPONENT("with-changed-component", "WITH_CHANGED_COMPONENT");

	private final String pacKeyword;
	private final String jsonKeyword;

	private ChangedComponentResourceSelectionMode(String pacKeyword, String jsonKeyword) {
		this.pacKeyword = pacKeyword;
		this.jsonKeyword = jsonKeyword;
	}

	public static ChangedComponentResourceSelectionMode getForJsonKeyword(String text) {
		// Looks the text up among this enum's JSON keywords through ModelValueEnum, which decides
		// what unmatched text yields.
		return ModelValueEnum.getForJsonKeyword(ChangedComponentResourceSelectionMode.class, text);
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
