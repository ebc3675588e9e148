package yo.lib.stage.landscape.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * When each local landscape was last used, by its local path.
 */
public class LandscapePreferences {
	private final SharedPreferences myPreferences;

	public LandscapePreferences(Context context) {
		myPreferences = context.getSharedPreferences("landscape_use", Context.MODE_PRIVATE);
	}

	public void setLastUseTimestamp(String localPath, long timestamp) {
		// The entry is keyed by local path, so each path has its own timestamp, which is written
		// to disk later.
		myPreferences.edit().putLong(localPath, timestamp).apply();
	}
}
