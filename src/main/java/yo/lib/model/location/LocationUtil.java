package yo.lib.model.location;

public class LocationUtil {
	/**
	 * The form ids are compared in: without surrounding white space.
	 */
	public static String normalizeId(String id) {
		// Null stays null; " abc " becomes "abc".
		return id == null ? null : id.trim();
	}
}
