/*
 * Checks LocationManager: edits held until apply() and sent as one delta on the main looper, a
 * JSON round trip, how the home location follows geo fixes, how weather providers are resolved and
 * how weather requests are built. setUp loads the three locations in INFOS into the shared
 * LocationInfoCollection. It then builds a manager with a GeoLocationMonitor and records every
 * onChange delta in deltas. fix() feeds a position through Robolectric's shadow of the system
 * location service and runs the main looper so the fix is handled.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.RsSystem;
import rs.lib.event.ObjectEvent;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.weather.WeatherRequest;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
	/**
	 * org.json reads unquoted keys and single-quoted strings. London has its own current provider
	 * and a server forecast provider, New York is a US location with an icao code and a station,
	 * and Paris has neither.
	 */
	static final String INFOS = "{locationInfo: ["
			+ "{id: '2643743', name: 'London', latitude: 51.5, longitude: -0.12, currentProviderId: 'metar', server: {forecastProviderId: 'foreca'}},"
			+ "{id: '5128581', name: 'New York', latitude: 40.7, longitude: -74.0, countryCode: 'US', icao: 'KJFK', stationId: 'st1'},"
			+ "{id: '2988507', name: 'Paris', latitude: 48.85, longitude: 2.35}]}";

	private Application app;
	private LocationManager manager;
	private final List<LocationManagerDelta> deltas = new ArrayList<LocationManagerDelta>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		RsSystem.init(app);
		LocationInfoCollection.geti().readJson(new JSONObject(INFOS));
		manager = new LocationManager(app);
		manager.setGeoLocationMonitor(new GeoLocationMonitor(app, manager.getGeoLocationInfo()));
		// Each change event carries a LocationManagerDelta as its data.
		manager.onChange.add(e -> deltas.add((LocationManagerDelta) ((ObjectEvent) e).data));
	}

	private void fix(double latitude, double longitude) {
		android.location.Location location = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Runs whatever the fix posted to the main looper, so results can be checked right after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void editsApplyAsOneChangeAndSurviveJson() throws Exception {
		// None of these edits has any effect until apply().
		manager.add("2643743");
		manager.add("5128581");
		manager.addAt("2988507", 0);
		manager.remove("5128581");
		manager.setHomeId("2643743");
		manager.setSelectedId("2988507");
		// apply() returns true because edits are pending, but the delta only arrives once the main
		// looper runs.
		assertTrue(manager.apply());
		assertTrue(deltas.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, deltas.size());
		// All six edits come as one delta that flags the list, the home and the selection.
		assertTrue(deltas.get(0).all && deltas.get(0).home && deltas.get(0).selection);
		// With nothing pending, apply() returns false.
		assertFalse(manager.apply());

		JSONObject json = new JSONObject();
		manager.writeJson(json);
		LocationManager restored = new LocationManager(app);
		// Reads a re-parsed copy of the written text, so only what was written is restored.
		restored.readJson(new JSONObject(json.toString()));
		// Paris comes first through addAt at index 0, London follows, and New York was removed.
		assertEquals(List.of("2988507", "2643743"), restored.getIds());
		assertEquals("2643743", restored.getHomeId());
		assertEquals("2988507", restored.getSelectedId());

		manager.clear();
		assertTrue(manager.getIds().isEmpty());
	}

	@Test
	public void unknownIdToRemoveIsOnlyLogged() {
		manager.add("2643743");
		manager.apply();
		manager.remove("unknown");
		// Removing an unknown id leaves nothing pending and does not change the list.
		assertFalse(manager.apply());
		assertEquals(List.of("2643743"), manager.getIds());
	}

	@Test
	public void homeResolvesToTheNearestGeoLocationOnlyWhileGeoLocationIsOn() {
		// With no home set, the default home id is 2640729.
		assertEquals("2640729", manager.resolveHomeId());
		manager.setHomeId("2643743");
		manager.start();
		fix(48.9, 2.4);
		// Geo location is off, so the fix near Paris does not change the home.
		assertEquals("2643743", manager.resolveHomeId());

		// The switch only takes effect through apply(); deltas are cleared after the looper runs,
		// so only the next fix's change is counted.
		manager.setGeoLocationEnabled(true);
		manager.apply();
		shadowOf(Looper.getMainLooper()).idle();
		deltas.clear();
		fix(48.9, 2.4);
		// The fix at 48.9, 2.4 is nearest Paris, at 48.85, 2.35, so home resolves to Paris and one
		// delta flags the home.
		assertEquals("2988507", manager.resolveHomeId());
		assertEquals(1, deltas.size());
		assertTrue(deltas.get(0).home);
		// the monitor asks for a fix at most every 15 minutes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
		fix(40.6, -73.9);
		// After 16 minutes a fix near New York is taken, and ID_HOME resolves to it.
		assertEquals("5128581", manager.resolveId(Location.ID_HOME));

		manager.setGeoLocationEnabled(false);
		// Turning geo location off gives back the set home at once, without apply().
		assertEquals("2643743", manager.resolveHomeId());
	}

	@Test
	public void providersFollowStationGeoServerAndDefaultRules() throws Exception {
		// own provider, then the server's, then the default
		assertEquals("metar", manager.resolveCurrentProviderId("2643743"));
		assertEquals("foreca", manager.resolveForecastProviderId("2643743"));
		// Paris has no providers, so both fall back to yrno.
		assertEquals("yrno", manager.resolveCurrentProviderId("2988507"));
		assertEquals("yrno", manager.resolveForecastProviderId("2988507"));
		// a US location forecasts from the USA provider
		assertEquals("nws", manager.resolveForecastProviderId("5128581"));
		// getCurrentProviderId returns null for an unknown id, while the resolve methods fill in a
		// default.
		assertNull(manager.getCurrentProviderId("unknown"));

		// with geo location on, home takes the geo providers unless it is bound to a station
		manager.readJson(new JSONObject("{geoLocationEnabled: true, homeLocationId: '2988507', location: [],"
				+ " geoLocation: {locationId: '2988507', currentProviderId: 'geo-current', forecastProviderId: 'geo-forecast'}}"));
		assertEquals("geo-current", manager.getCurrentProviderId(Location.ID_HOME));
		assertEquals("geo-forecast", manager.resolveForecastProviderId(Location.ID_HOME));
		// Asked for by id, Paris also gets the geo provider because it is the geo location's id.
		assertEquals("geo-current", manager.getCurrentProviderId("2988507"));
		manager.getGeoLocationInfo().setLocationId("5128581");
		// New York has a station, so once the geo location moves there, home gets no current
		// provider.
		assertNull(manager.getCurrentProviderId(Location.ID_HOME));
	}

	@Test
	public void weatherRequestsCarryResolvedIdProviderStationAndIcao() {
		manager.setHomeId("5128581");
		// ID_HOME resolves to New York, and the request takes its station and icao code from that
		// location's info.
		WeatherRequest current = manager.createWeatherRequest(Location.ID_HOME, "current");
		assertEquals("5128581", current.locationId);
		assertEquals("current", current.requestId);
		assertEquals("st1", current.stationId);
		assertEquals("KJFK", current.params.get("icao"));
		WeatherRequest forecast = manager.createWeatherRequest("2643743", "forecast");
		assertEquals("forecast", forecast.requestId);
		// The request leaves providerId null even though London resolves to a forecast provider.
		assertNull(forecast.providerId);
		// A null location id gives no request.
		assertNull(manager.createWeatherRequest(null, "current"));
		try {
			// Request types other than current and forecast throw with the type in the message.
			manager.createWeatherRequest("2643743", "radar");
			throw new AssertionError("unexpected request type accepted");
		} catch (RuntimeException e) {
			assertEquals("Unexpected request=radar", e.getMessage());
		}
	}
}
