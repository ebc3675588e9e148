package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeather;

/**
 * A location as a view shows it: its id (which may be the symbolic ID_HOME), a name and its
 * weather.
 */
public class Location {
	/**
	 * The symbolic id of the home location; LocationManager.resolveId() turns it into a real id.
	 */
	public static final String ID_HOME = "#home";

	public final LocationWeather weather;
	public String name;
	private String myId;
	private final LocationManager myManager;

	public Location(LocationManager manager) {
		myManager = manager;
		// The weather is bound to this location and released by dispose().
		weather = new LocationWeather(this);
	}

	public String getId() {
		return myId;
	}

	public void setId(String id) {
		myId = id;
	}

	public LocationManager getManager() {
		return myManager;
	}

	/**
	 * The info of the location the id resolves to, or null.
	 */
	public LocationInfo getInfo() {
		// The id is resolved on every call, so a Location with ID_HOME follows wherever home
		// points.
		return LocationInfoCollection.geti().get(myManager.resolveId(myId));
	}

	public void dispose() {
		weather.dispose();
	}
}
