package yo.lib.model.location;

/**
 * The weather station a location is bound to.
 */
public class StationInfo {
	/**
	 * Fixed at creation; LocationInfo.readJson makes a new one for each read.
	 */
	private final String myId;

	public StationInfo(String id) {
		myId = id;
	}

	public String getId() {
		return myId;
	}
}
