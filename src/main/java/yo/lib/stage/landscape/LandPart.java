package yo.lib.stage.landscape;

import rs.lib.display.Point;

/**
 * The land of a landscape, which moves with the parallax.
 */
public class LandPart extends LandscapePart {
	public LandPart(String id) {
		super(id);
	}

	/**
	 * The parallax shift of a thing at the given distance; NaN means the distance to the land.
	 */
	public Point projectShiftAtDistance(float distance) {
		return myLandscape.projectShiftAtDistance(distance);
	}
}
