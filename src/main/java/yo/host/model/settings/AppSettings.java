/*
 * Reads three boolean settings from the private "settings" SharedPreferences file and turns every
 * preference change into an onChange event. The static getters read through RsSystem's context and
 * need no instance. Only a constructed instance, as made by SettingsHolder.init, registers the
 * listener that drives onChange.
 */
package yo.host.model.settings;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * The user's settings, kept in SharedPreferences; onChange is dispatched when one changes.
 */
public class AppSettings {
	public static final String TRANSIENT_LOCATIONS_ALLOWED = "transientLocationsAllowed";
	public static final String HIGH_PRIORITY = "highPriority";
	public static final String PUBLIC_ON_LOCK_SCREEN = "publicOnLockScreen";

	public final Signal onChange = new Signal();
	private final SharedPreferences myPreferences;

	AppSettings(Context context) {
		myPreferences = preferences(context);
		// SharedPreferences keeps its listeners weakly, so onChange fires only while this
		// AppSettings instance stays reachable.
		myPreferences.registerOnSharedPreferenceChangeListener(myListener);
	}

	public static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private static boolean get(String key, boolean defaultValue) {
		return preferences(RsSystem.getInstance().getContext()).getBoolean(key, defaultValue);
	}

	/**
	 * Whether the weather of a location found by geo location, and not in the user's list, is
	 * shown.
	 */
	public static boolean isTransientLocationsAllowed() {
		// Defaults to true when the key was never written.
		return get(TRANSIENT_LOCATIONS_ALLOWED, true);
	}

	public static boolean isHighPriority() {
		return get(HIGH_PRIORITY, false);
	}

	public static boolean isPublicOnLockScreen() {
		return get(PUBLIC_ON_LOCK_SCREEN, true);
	}

	private final SharedPreferences.OnSharedPreferenceChangeListener myListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			// Fires for every key, including ones not listed here, and carries no key, so
			// listeners re-read what they need.
			onChange.dispatch(new Event("change"));
		}
	};
}
