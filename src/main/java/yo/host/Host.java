package yo.host;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Debug;
import rs.lib.Device;
import rs.lib.RsSystem;
import rs.lib.bitmap.BitmapManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.app.InterstitialConfig;
import yo.host.model.HostModel;
import yo.host.model.settings.SettingsHolder;
import yo.host.notification.LandscapeNotificationController;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.utils.IoUtils;

/**
 * The application. At start it sets up the core library, reads the saved locations (the file
 * locations.json in the files folder; at the first start the one in the assets) and starts the
 * LocationManager, which writes its state back to that file on every change; then it starts the
 * new-landscapes notification.
 */
public class Host extends Application {
	private static final String LOCATIONS_FILE = "locations.json";
	private static Host instance;

	private HostModel myModel;
	private InterstitialConfig myInterstitialConfig;
	private JSONObject mySavedLocations;

	public static Host getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance() returns null until this line has run.
		instance = this;
		RsSystem.init(this);
		Device.density = getResources().getDisplayMetrics().density;
		BitmapManager.init(this);

		myModel = new HostModel(this);
		LocationManager locationManager = myModel.getLocationManager();
		locationManager.setGeoLocationMonitor(new GeoLocationMonitor(this, locationManager.getGeoLocationInfo()));
		try {
			// The parsed object is kept. Each change writes the manager's state into it and saves
			// it whole, so keys the manager does not write stay as they were read.
			mySavedLocations = readSavedLocations();
			LocationInfoCollection.geti().readJson(mySavedLocations);
			locationManager.readJson(mySavedLocations);
		} catch (IOException | JSONException e) {
			// A missing or unreadable file stops the start rather than running with no locations.
			throw new RuntimeException("Saved locations can not be read", e);
		}
		// Added after reading, so only changes from here on are saved.
		locationManager.onChange.add(onLocationsChange);
		locationManager.start();
		SettingsHolder.init(this);
		new LandscapeNotificationController(this).start();
	}

	private JSONObject readSavedLocations() throws IOException, JSONException {
		File file = new File(getFilesDir(), LOCATIONS_FILE);
		// On the first start the assets copy is read. The files folder gets its own copy at the
		// first change.
		InputStream in = file.exists() ? new FileInputStream(file) : getAssets().open(LOCATIONS_FILE);
		try {
			return new JSONObject(new String(IoUtils.readAll(in), StandardCharsets.UTF_8));
		} finally {
			// Runs on success and when reading or parsing fails.
			IoUtils.closeSilently(in);
		}
	}

	private final EventListener onLocationsChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myModel.getLocationManager().writeJson(mySavedLocations);
			try {
				// The whole file is replaced. A failed write is only logged, so memory can be
				// ahead of the file until the next change.
				Files.write(new File(getFilesDir(), LOCATIONS_FILE).toPath(), mySavedLocations.toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException ex) {
				Debug.error(ex);
			}
		}
	};

	public HostModel getModel() {
		return myModel;
	}

	/**
	 * The ad settings for the next interstitial, or null for the default.
	 */
	public InterstitialConfig getInterstitialConfig() {
		return myInterstitialConfig;
	}

	public void setInterstitialConfig(InterstitialConfig config) {
		myInterstitialConfig = config;
	}
}
