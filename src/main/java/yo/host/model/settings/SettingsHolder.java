/*
 * Holds the single AppSettings; getSettings returns null until init has run.
 */
package yo.host.model.settings;

import android.content.Context;

public class SettingsHolder {
	private static AppSettings ourSettings;

	public static void init(Context context) {
		ourSettings = new AppSettings(context);
	}

	public static AppSettings getSettings() {
		return ourSettings;
	}
}
