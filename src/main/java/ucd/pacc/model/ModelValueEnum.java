package ucd.pacc.model;

import java.util.Arrays;
import java.util.Objects;

import ucd.pacc.util.Util;

/** Interface for all enumerations that are stored in the process model for use
 * in parameters.
 * They must be enums. 
 */
public interface ModelValueEnum {
	/**
	 * Finds the constant whose PAC keyword equals text exactly, case-sensitive. No match throws
	 * IllegalArgumentException. If two constants share a keyword, findAny may return either.
	 */
	public static <T extends Enum<T> & ModelValueEnum> T getForPacKeyword(Class<T> klass, String text) {
		Objects.requireNonNull(text);
		return Arrays.stream(klass.getEnumConstants())
			.filter(v -> text.equals(v.getPacKeyword()))
			.findAny()
			.orElseThrow(() -> new IllegalArgumentException("invalid value: " + Util.quote(text)));
	}
	
	/**
	 * The same lookup, matched against the JSON keyword.
	 */
	public static <T extends Enum<T> & ModelValueEnum> T getForJsonKeyword(Class<T> klass, String text) {
		Objects.requireNonNull(text);
		return Arrays.stream(klass.getEnumConstants())
			.filter(v -> text.equals(v.getJsonKeyword()))
			.findAny()
			.orElseThrow(() -> new IllegalArgumentException("invalid value: " + Util.quote(text)));
	}
	
	/** Returns the keyword to use in a PAC file.
	 */
	public String getPacKeyword();
	
	/** Returns the keyword to use in a JSON file.
	 */
	public String getJsonKeyword();
}
