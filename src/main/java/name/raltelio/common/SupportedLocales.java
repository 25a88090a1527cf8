/*
 * Lists locale codes that Utils.getSupportedLocale matches against the device language.
 */
package name.raltelio.common;

public final class SupportedLocales {
	public static final String[] LOCALES = {"de", "en", "es", "fr", "ja", "pt", "ru", "en-rUS", "en-rGB", "en-rAU", "en-rNZ", "es-rUS", "pt-rBR"};
}
