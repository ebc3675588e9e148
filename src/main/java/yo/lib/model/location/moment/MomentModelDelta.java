package yo.lib.model.location.moment;

import yo.lib.model.location.Location;

public class MomentModelDelta {
	/**
	 * A weather load sets only weather; see MomentModel.
	 */
	public boolean all = false;
	public boolean weather = false;
	public boolean day = false;
	/** The location, when it changed. */
	public Location location;
}
