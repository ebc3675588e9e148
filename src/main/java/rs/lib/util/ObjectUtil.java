package rs.lib.util;

public class ObjectUtil {
	/**
	 * Null-safe equals: two nulls are equal.
	 */
	public static boolean equals(Object first, Object second) {
		// Otherwise first's equals() decides, so the answer may depend on argument order.
		return first == null ? second == null : first.equals(second);
	}
}
