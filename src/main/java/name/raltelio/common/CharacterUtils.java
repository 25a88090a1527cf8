/*
 * Tests whether a character is null or one of four whitespace characters.
 */
package name.raltelio.common;

public final class CharacterUtils {
	public static final boolean isBlankChar(Character ch) {
		return ch == null || ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r';
	}
}
