package yo.lib.model.location;

public class Location {
	/**
	 * The symbolic id of the home location; LocationManager.resolveId() turns it into a real id.
	 */
	public static final String ID_HOME = "#home";
}
