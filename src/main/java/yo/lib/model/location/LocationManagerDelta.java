package yo.lib.model.location;

/**
 * What changed in LocationManager since the last apply().
 */
public class LocationManagerDelta {
	/**
	 * All start false; one delta may set several flags.
	 */
	public boolean all = false;
	public boolean home = false;
	public boolean selection = false;
}
