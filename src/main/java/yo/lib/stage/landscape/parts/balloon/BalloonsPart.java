package yo.lib.stage.landscape.parts.balloon;

import rs.lib.Range;
import yo.lib.stage.landscape.LandscapePart;

/**
 * Balloons that fly within zRange, the distances they may have from the viewer.
 */
public class BalloonsPart extends LandscapePart {
	/**
	 * The constructor leaves this unset, so it is null until assigned.
	 */
	public Range zRange;

	public BalloonsPart(String id) {
		super(id);
	}
}
