/*
 * Keeps the ordered list of saved location ids, the selected id, the home id and the geo-location
 * setting, and resolves the ID_HOME alias into a real id. Each edit sets flags on one pending
 * delta; apply() takes that delta and posts it to onChange listeners on the main thread. readJson
 * and writeJson load and save this state. A GeoLocationMonitor, set from outside, is attached or
 * detached as the geo-location setting changes. Weather provider ids and WeatherRequest objects
 * are chosen through fallback chains across geo info, LocationInfo, server info and
 * WeatherManager.
 */
package yo.lib.model.location;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Debug;
import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.thread.ThreadController;
import rs.lib.util.ObjectUtil;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

public class LocationManager {
	public Signal onChange;
	private Context myContext;
	private ArrayList<String> myIds;
	/**
	 * Pending change flags; null means nothing is waiting for dispatch. requestDelta creates it
	 * lazily and apply() takes and clears it.
	 */
	private LocationManagerDelta myDelta;
	/**
	 * Whether the listener is attached to the monitor; updateGeoLocationWatching compares it with
	 * myIsGeoLocationEnabled and acts only when the two differ.
	 */
	private boolean myIsMonitoringGeoLocation;
	private String mySelectedId;
	private String myHomeId;
	/**
	 * When true, resolveId maps ID_HOME to the last geo-located id before trying the home id.
	 */
	private boolean myIsGeoLocationEnabled;
	private GeoLocationInfo myGeoLocationInfo;

	private GeoLocationMonitor myGeoLocationMonitor;

	public LocationManager(Context context) {
		onChange = new Signal();
		myIsGeoLocationEnabled = false;
		myIsMonitoringGeoLocation = false;
		myContext = context;
		myGeoLocationInfo = new GeoLocationInfo();
		myIds = new ArrayList<String>();
	}

	public void dispose() {
		// Must run on the main thread; any other thread gets a RuntimeException.
		if (Thread.currentThread() != RsSystem.getInstance().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		if (myIsMonitoringGeoLocation) {
			myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange);
			myIsMonitoringGeoLocation = false;
		}
		if (myGeoLocationMonitor != null) {
			myGeoLocationMonitor.dispose();
			myGeoLocationMonitor = null;
			myGeoLocationInfo = null;
		}
	}
	
	/**
	 * Must be called before start() or setGeoLocationEnabled(true), because
	 * updateGeoLocationWatching calls into the monitor whenever the enabled and monitoring flags
	 * differ.
	 */
	public void setGeoLocationMonitor(GeoLocationMonitor geoLocationMonitor) {
		myGeoLocationMonitor = geoLocationMonitor;
	}

	/**
	 * Begins watching only if the geo-location setting is already on, for example after readJson
	 * loaded it; otherwise it does nothing.
	 */
	public void start() {
		updateGeoLocationWatching();
	}
	
	private void updateGeoLocationWatching() {
		// The early return keeps listener add/remove and requestWatching/releaseWatching paired,
		// so repeated calls never register twice.
		if (myIsMonitoringGeoLocation == myIsGeoLocationEnabled) return;
		boolean value = myIsGeoLocationEnabled;
		myIsMonitoringGeoLocation = value;
		if (!value) {
			myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange);
			myGeoLocationMonitor.releaseWatching();
		}
		else {
			myGeoLocationMonitor.onLastGeoLocationChange.add(onLastGeoLocationChange);
			myGeoLocationMonitor.requestWatching();
		}
	}

	/**
	 * Returns the live list held in the field, so the caller sees later add/remove edits.
	 */
	public synchronized ArrayList<String> getIds() {
		return myIds;
	}
	
	public synchronized void clear() {
		// A fresh list is assigned, so a list obtained earlier from getIds keeps its old entries.
		myIds = new ArrayList<String>();
		invalidate();
	}

	/**
	 * Duplicates are not checked; remove and indexOf then act on the first match.
	 */
	public synchronized void add(String location) {
		myIds.add(location);
		invalidate();
	}
	
	/**
	 * index must be from 0 to size, otherwise ArrayList throws IndexOutOfBoundsException.
	 */
	public synchronized void addAt(String location, int index) {
		myIds.add(index, location);
		invalidate();
	}
	
	public synchronized void remove(String location) {
		int index = myIds.indexOf(location);
		// An unknown id is logged and ignored, and no delta is marked.
		if (index == -1) {
			Debug.error("LocationManager, index not found, id=" + location);
			return;
		}
		myIds.remove(index);
		invalidate();
	}

	public synchronized String getSelectedId() {
		return mySelectedId;
	}

	/**
	 * An equal id does nothing; otherwise only the selection flag is set, and listeners hear of it
	 * on the next apply().
	 */
	public synchronized void setSelectedId(String id) {
		if (ObjectUtil.equals(mySelectedId, id)) return;
		mySelectedId = id;
		LocationManagerDelta delta = requestDelta();
		delta.selection = true;
	}

	/**
	 * A null json leaves the state untouched. The geo-location flag is set directly here without
	 * updateGeoLocationWatching, so watching starts only through a later start().
	 */
	public synchronized void readJson(JSONObject json)
			throws JSONException {
		if (json == null) return;
		myHomeId = null;
		mySelectedId = null;
		myIsGeoLocationEnabled = JsonUtil.getBoolean(json, "geoLocationEnabled", false);
		JSONObject geoLocation = json.has("geoLocation") ? json.getJSONObject("geoLocation") : null;
		JSONObject lastGeoLocation = json.has("lastGeoLocation") ? json.getJSONObject("lastGeoLocation") : null;
		// Geo info is read only when at least one of the two keys exists; otherwise the previous
		// info stays.
		if (geoLocation != null || lastGeoLocation != null) {
			myGeoLocationInfo.readJson(geoLocation, lastGeoLocation);
		}

		myIds = new ArrayList<String>();
		// json.get throws JSONException when the "location" key is absent.
		JSONArray location = JsonUtil.asArray(json.get("location"));
		for (int i = 0; i < location.length(); i++) {
			JSONObject loc = location.getJSONObject(i);
			String id = JsonUtil.getString(loc, "id");
			// Ids are normalized so they match the keys used by LocationInfoCollection and
			// resolveId.
			id = LocationUtil.normalizeId(id);
			myIds.add(id);
		}

		// A home id is kept only if LocationInfoCollection knows it; otherwise myHomeId stays null
		// after the reset above.
		String homeId = JsonUtil.getString(json, "homeLocationId");
		if (homeId != null) {
			LocationInfoCollection lic = LocationInfoCollection.geti();
			LocationInfo info = lic.get(homeId);
			if (info != null) {
				setHomeId(homeId);
			}
			else {
				Debug.error("home not found in LocationInfoCollection, homeId=" + homeId);
			}
		}
		
		String selectedId = JsonUtil.getString(json, "selectedId");
		if (selectedId != null) {
			// The id is resolved only to check it; the unresolved string is stored, so an ID_HOME
			// selection stays an alias. If the check fails, the selection becomes myHomeId, which
			// may be null.
			String id = resolveId(selectedId);
			LocationInfoCollection lic = LocationInfoCollection.geti();
			LocationInfo info = lic.get(id);
			if (info == null) {
				Debug.error("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + id);
				selectedId = myHomeId;
			}
			mySelectedId = selectedId;
		}
		
		// The whole state was replaced, so the all flag covers every part.
		myDelta = requestDelta();
		myDelta.all = true;
	}

	public synchronized void writeJson(JSONObject json) {
		JsonUtil.put(json, "geoLocationEnabled", myIsGeoLocationEnabled);
		JsonUtil.put(json, "homeLocationId", myHomeId);
		JsonUtil.put(json, "selectedId", mySelectedId);

		JSONObject geoLocationInfoJson = new JSONObject();
		myGeoLocationInfo.writeJson(geoLocationInfoJson);
		JsonUtil.put(json, "geoLocation", geoLocationInfoJson);

		JSONArray location = new JSONArray();
		JsonUtil.put(json, "location", location);
		// Ids with no LocationInfo are skipped with a log, so after the next readJson they drop
		// out of the list.
		for (int i = 0; i < myIds.size(); i++) {
			String id = myIds.get(i);
			LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
			LocationInfo info = locationInfoCollection.get(id);
			if (info == null) {
				Debug.error("LocationManager.write(), LocationInfo missing, id=" + id);
				continue;
			}
			JSONObject loc = new JSONObject();
			JsonUtil.put(loc, "id", id);
			location.put(loc);
		}
	}

	public synchronized GeoLocationInfo getGeoLocationInfo() {
		return myGeoLocationInfo;
	}

	/**
	 * With ID_HOME, geo on and a last geo id "A", the result is "A". With geo off and home "B", it
	 * is "B". With neither, it is the fixed fallback id below. Any other id is only normalized.
	 */
	public synchronized String resolveId(String id) {
		if (id == null) {
			return null;
		}
		if (Location.ID_HOME.equals(id)) {
			if (myIsGeoLocationEnabled) {
				String lastId = myGeoLocationInfo.getLocationId();
				if (lastId != null) {
					return lastId;
				}
			}
			if (myHomeId != null) {
				return myHomeId;
			}
			return "2640729";
		}
		return LocationUtil.normalizeId(id);
	}
	
	public synchronized String resolveHomeId() {
		return resolveId(Location.ID_HOME);
	}
	
	public synchronized String getHomeId() {
		return myHomeId;
	}

	/**
	 * Null is accepted but logged; the home flag is set because what ID_HOME resolves to may
	 * change.
	 */
	public synchronized void setHomeId(String id) {
		if (ObjectUtil.equals(myHomeId, id)) return;
		if (id == null) {
			Debug.error("setHomeId(), myHomeId is null");
		}
		myHomeId = id;
		LocationManagerDelta delta = requestDelta();
		delta.home = true;
	}
	
	public synchronized String getLastGeoLocationId() {
		return myGeoLocationInfo.getLocationId();
	}

	/**
	 * The home flag is set because resolveId(ID_HOME) depends on this setting; then the monitor's
	 * watching is started or released to match.
	 */
	public synchronized void setGeoLocationEnabled(boolean value) {
		if (myIsGeoLocationEnabled == value) return;
		myIsGeoLocationEnabled = value;
		LocationManagerDelta delta = requestDelta();
		delta.home = true;
		updateGeoLocationWatching();
	}

	public synchronized boolean isGeoLocationEnabled() {
		return myIsGeoLocationEnabled;
	}

	/**
	 * Only the pending delta is taken and cleared under the lock; listeners get it later on the
	 * main thread, so changes made after this call go into a new delta for the next
	 * apply.
	 */
	public synchronized boolean apply() {
		ThreadController gt = RsSystem.getInstance().mainThreadController;
		// With no pending change it returns false and posts nothing.
		if (myDelta == null) return false;
		final LocationManagerDelta delta = myDelta;
		myDelta = null;
		gt.post(new Runnable() {

			public void run() {
				dispatchOnChange(delta);
			}

		});
		
		return true;
	}

	/**
	 * Runs on the main thread through the Runnable posted by apply(); the event carries the delta
	 * as its object.
	 */
	private void dispatchOnChange(LocationManagerDelta delta) {
		ObjectEvent event = new ObjectEvent("change", delta);
		onChange.dispatch(event);
	}
	
	/**
	 * Not synchronized as a whole; each setter takes the lock separately. The selection becomes
	 * the ID_HOME alias so it follows the home id, and a null info sets the home id to null, which
	 * setHomeId logs. Nothing is dispatched until apply() is called.
	 */
	public void addFirstAutoDetectedLocation(LocationInfo info) {
		String homeId = null;
		if (info != null) {
			info.setIsAutoDetected(true);
			homeId = info.getId();
			info.setLandscapeId("com.yowindow.village");
		}
		setSelectedId(Location.ID_HOME);
		setHomeId(homeId);
	}

	/**
	 * Reuses the pending delta so flags from several edits merge into one dispatch; flags are only
	 * ever set to true here.
	 */
	public synchronized LocationManagerDelta requestDelta() {
		LocationManagerDelta delta;
		delta = myDelta;
		if (delta == null) {
			delta = new LocationManagerDelta();
		}
		myDelta = delta;
		return delta;
	}

	public synchronized void invalidate() {
		LocationManagerDelta delta = requestDelta();
		delta.all = true;
	}
	
	public GeoLocationMonitor getGeoLocationMonitor() {
		return myGeoLocationMonitor;
	}

	/**
	 * A new geo fix changes what ID_HOME resolves to only when geo-location is on. apply() is
	 * called in both cases, but it posts only if some delta is pending.
	 */
	private EventListener onLastGeoLocationChange = new EventListener() {

		public void onEvent(Event e) {
			if (myIsGeoLocationEnabled) {
				LocationManagerDelta delta = requestDelta();
				delta.home = true;
			}
			apply();
		}
		
	};

	public synchronized boolean have(String id) {
		return myIds.indexOf(id) != -1;
	}

	public synchronized int indexOf(String id) {
		return myIds.indexOf(id);
	}

	/**
	 * For ID_HOME, a station on the resolved location wins; next, with geo on, the geo info's
	 * provider is used. Then an id equal to the last geo id uses the geo provider, and the
	 * location's own provider comes last. It returns null when the resolved id has no
	 * LocationInfo. The do/while(false) is a block that break can leave.
	 */
	public synchronized String getCurrentProviderId(String id) {
		String providerId;
		String resolvedId = resolveId(id);
		LocationInfoCollection lic = LocationInfoCollection.geti();
		LocationInfo info = lic.get(resolvedId);
		if (info == null) return null;
		providerId = null;
		StationInfo station;
		do {
			if (!ObjectUtil.equals(id, Location.ID_HOME)) break;
			station = info.getStationInfo();
			if (station != null) {
				return info.getCurrentProviderId();
			}
			if (!isGeoLocationEnabled()) {
				break;
			}
			providerId = myGeoLocationInfo.getCurrentProviderId();
			if (providerId != null) return providerId;
		} while (false);

		// The id here is the unresolved argument, so an ID_HOME alias is compared as the alias
		// string itself.
		boolean systemAutoLocation = (myGeoLocationInfo != null && ObjectUtil.equals(id, myGeoLocationInfo.getLocationId()));
		if (systemAutoLocation) {
			providerId = myGeoLocationInfo.getCurrentProviderId();
			if (providerId != null) return providerId;
		}
		providerId = info.getCurrentProviderId();
		return providerId;
	}

	/**
	 * The fallback order is the location-level rules above, then the server info, then
	 * WeatherManager's global current provider.
	 */
	public synchronized String resolveCurrentProviderId(String id) {
		String providerId;
		String resolvedId = resolveId(id);
		LocationInfoCollection lic = LocationInfoCollection.geti();
		LocationInfo info = lic.get(resolvedId);
		providerId = getCurrentProviderId(id);
		if (providerId == null) {
			providerId = info.getServerInfo().getCurrentProviderId();
		}
		if (providerId == null) {
			WeatherManager wm = WeatherManager.geti();
			providerId = wm.getCurrentProviderId();
		}
		return providerId;
	}

	public synchronized String getForecastProviderId(String id) {
		String providerId;
		// For ID_HOME the geo forecast provider is checked whatever the geo-location setting is.
		if (ObjectUtil.equals(id, Location.ID_HOME)) {
			providerId = myGeoLocationInfo.getForecastProviderId();
			if (providerId != null) {
				return providerId;
			}
		}
		String resolvedId = resolveId(id);
		LocationInfoCollection lic = LocationInfoCollection.geti();
		LocationInfo info = lic.get(resolvedId);
		providerId = info.getForecastProviderId();
		return providerId;
	}
	
	/**
	 * The fallback order is the location-level provider, then server info, then WeatherManager's
	 * USA provider for US locations, then its global forecast provider.
	 */
	public synchronized String resolveForecastProviderId(String id) {
		String providerId;
		String resolvedId = resolveId(id);
		LocationInfoCollection lic = LocationInfoCollection.geti();
		LocationInfo info = lic.get(resolvedId);
		providerId = getForecastProviderId(id);
		if (providerId == null) {
			providerId = info.getServerInfo().getForecastProviderId();
		}
		if (providerId == null && info.isUsa()) {
			WeatherManager wm = WeatherManager.geti();
			providerId = wm.getUsaForecastProviderId();
		}
		if (providerId == null) {
			WeatherManager wm = WeatherManager.geti();
			providerId = wm.getForecastProviderId();
		}
		return providerId;
	}

	/**
	 * A null id or type returns null; a type other than "current" or "forecast" throws
	 * RuntimeException.
	 */
	public synchronized WeatherRequest createWeatherRequest(String id, String type) {
		if (id == null || type == null) return null;
		WeatherRequest weatherRequest;
		if ("current".equals(type))
			weatherRequest = createCurrentLoadRequest(id);
		else if ("forecast".equals(type))
			weatherRequest = createForecastLoadRequest(id);
		else 
			throw new RuntimeException("Unexpected request=" + type);
		return weatherRequest;
	}
	
	private synchronized WeatherRequest createCurrentLoadRequest(String id) {
		String resolvedId = resolveId(id);
		// The request carries the resolved id, while the provider lookup gets the original id so
		// the ID_HOME rules apply.
		WeatherRequest request = new WeatherRequest(resolvedId, "current");
		request.params = new HashMap<>();

		String providerId = getCurrentProviderId(id);
		request.providerId = providerId;

		LocationInfoCollection lic = LocationInfoCollection.geti();
		LocationInfo info = lic.get(resolvedId);
		// The station id and "icao" param are added only when the resolved location is in the
		// collection.
		if (info != null) {
			StationInfo station = info.getStationInfo();
			request.stationId = station != null ? station.getId() : null;
			String icaoId = info.getIcao();
			if (icaoId != null) {
				request.params.put("icao", icaoId);
			}
		}
	
		return request;
	}

	private synchronized WeatherRequest createForecastLoadRequest(String id) {
		String resolvedId = resolveId(id);
		WeatherRequest request = new WeatherRequest(resolvedId, "forecast");
		String providerId = getForecastProviderId(id);
		// A null provider leaves request.providerId at its default.
		if (providerId != null) {
			request.providerId = providerId;
		}

		return request;
	}

	public boolean isAndroidGeoLocationEnabled() {
		// Below API 19 the allowed-providers string must be non-empty. From API 19 on, a
		// LOCATION_MODE of 0 means off, and a missing setting also leaves 0 and returns false.
		if (Build.VERSION.SDK_INT < 19) {
			String providers = Settings.Secure.getString(
					myContext.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(providers);
		}
		int locationMode = 0;
		try {
			locationMode = Settings.Secure.getInt(myContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		if (locationMode != 0) return true;
		return false;
	}
}
