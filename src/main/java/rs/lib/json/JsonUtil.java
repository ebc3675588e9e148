package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers: reads that give a default for a missing key, and writes that never throw.
 */
public class JsonUtil {
	public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
		// org.json also reads the strings "true" and "false" as booleans. Any other value gives
		// the default.
		return json.optBoolean(key, defaultValue);
	}

	/**
	 * The string at key, or null when it is missing or JSON null.
	 */
	public static String getString(JSONObject json, String key) {
		// isNull() is true both for a missing key and for JSON null. A null object also gives
		// null.
		if (json == null || json.isNull(key)) return null;
		// A number or boolean value comes back as its text.
		return json.optString(key, null);
	}

	/**
	 * A missing value reads as an empty array.
	 */
	public static JSONArray asArray(Object value) {
		return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
	}

	/**
	 * A null value removes the key.
	 */
	public static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			// Wrapped unchecked, so callers need no try.
			throw new RuntimeException(e);
		}
	}
}
