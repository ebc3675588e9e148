package yo.lib.stage.landscape;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.RsSystem;

/**
 * What this device keeps of a landscape across starts: whether it is new and whether it is
 * unlocked.
 */
public class LocalLandscapeInfo {
	private final String myUrl;
	private final SharedPreferences myPreferences;

	public LocalLandscapeInfo(String url) {
		myUrl = url;
		myPreferences = preferences();
	}

	/**
	 * All landscapes share one preferences file; each key is the url plus "#new" or "#unlocked".
	 */
	private static SharedPreferences preferences() {
		return RsSystem.getInstance().getContext().getSharedPreferences("local_landscapes", Context.MODE_PRIVATE);
	}

	/**
	 * The saved info of the landscape, or null when nothing is saved for it.
	 */
	static LocalLandscapeInfo load(String url) {
		SharedPreferences preferences = preferences();
		// A landscape with neither key saved has no info, so callers get null rather than two
		// false defaults.
		if (!preferences.contains(url + "#new") && !preferences.contains(url + "#unlocked")) return null;
		return new LocalLandscapeInfo(url);
	}

	public boolean isNew() {
		return myPreferences.getBoolean(myUrl + "#new", false);
	}

	public void setNew(boolean value) {
		// apply() updates the in-memory value at once and writes to disk later.
		myPreferences.edit().putBoolean(myUrl + "#new", value).apply();
	}

	public boolean isUnlocked() {
		return myPreferences.getBoolean(myUrl + "#unlocked", false);
	}

	public void setUnlocked(boolean value) {
		myPreferences.edit().putBoolean(myUrl + "#unlocked", value).apply();
	}
}
