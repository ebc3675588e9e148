package rs.lib.locale;

/**
 * The texts the program shows. English is the only language, so a key is its own text.
 */
public class RsLocale {
	public static String get(String key) {
		// No lookup is made: the key comes back unchanged, so keys must be the English text.
		return key;
	}
}
