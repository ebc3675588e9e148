package yo.host.model;

import android.content.Context;

import yo.lib.model.location.LocationManager;

/**
 * The app's model: the user's locations and the license.
 */
public class HostModel {
	/** A build switch that unlocks every landscape; off. */
	public static boolean allLandscapesUnlocked = false;

	private final LocationManager myLocationManager;
	/**
	 * The license starts as not the full version.
	 */
	private final LicenseModel myLicenseModel = new LicenseModel();

	public HostModel(Context context) {
		// Host builds one model, so the whole app shares this manager.
		myLocationManager = new LocationManager(context);
	}

	public LocationManager getLocationManager() {
		return myLocationManager;
	}

	public LicenseModel getLicenseModel() {
		return myLicenseModel;
	}
}
