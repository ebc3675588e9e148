package rs.lib.util;

public class i {
	/**
	 * Null-safe equals: two nulls are equal.
	 */
	public static boolean a(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}
}
