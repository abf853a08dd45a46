/*
 * Lists the two final statuses with their PAC keyword and the server's status; getForJsonKeyword
 * maps a server status back to a constant.
 */
package ucd.pacc.model;

/** The final status a process can be set to. The JSON keyword is the server's upper-case status. */
public enum FinalStatus implements ModelValueEnum {
	SUCCESS("success", "SUCCESS"),
	FAILURE("failure", "FAILURE");

	private final String pacKeyword;
	private final String jsonKeyword;

	FinalStatus(String pacKeyword, String jsonKeyword) {
		this.pacKeyword = pacKeyword;
		this.jsonKeyword = jsonKeyword;
	}

	public static FinalStatus getForJsonKeyword(String text) {
		// Delegates to ModelValueEnum with this enum's class; for example, the text FAILURE is
		// looked up against the FAILURE constant's JSON keyword.
		return ModelValueEnum.getForJsonKeyword(FinalStatus.class, text);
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
