/*
 * Names the seven kinds of property definition and maps each between its PAC keyword and the
 * server's value, with static lookups in both directions through ModelValueEnum.
 */
package ucd.pacc.model;

/** Kind of a property definition, with its PAC keyword and the server's propDef "type" value.
 */
public enum PropertyDefinitionType implements ModelValueEnum {
	/**
	 * PAC keywords are lower case and hyphenated, and JSON keywords are upper case with
	 * underscores; for example, TEXT_AREA is text-area in PAC and TEXT_AREA in JSON.
	 */
	TEXT("text", "TEXT"),
	TEXT_AREA("text-area", "TEXT_AREA"),
	SECURE("secure", "SECURE"),
	SELECT("select", "SELECT"),
	MULTI_SELECT("multi-select", "MULTI_SELECT"),
	CHECKBOX("checkbox", "CHECKBOX"),
	DATE_TIME("date-time", "DATE_TIME");

	private final String pacKeyword;
	private final String jsonKeyword;

	private PropertyDefinitionType(String pacKeyword, String jsonKeyword) {
		this.pacKeyword = pacKeyword;
		this.jsonKeyword = jsonKeyword;
	}

	public static PropertyDefinitionType getForPacKeyword(String text) {
		return ModelValueEnum.getForPacKeyword(PropertyDefinitionType.class, text);
	}

	public static PropertyDefinitionType getForJsonKeyword(String text) {
		return ModelValueEnum.getForJsonKeyword(PropertyDefinitionType.class, text);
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
