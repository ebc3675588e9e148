package yo.lib.stage.sky;

import yo.lib.stage.landscape.LandscapePart;

/**
 * The sky behind the land; the renderer paints it from the stage model.
 */
public class SkyPart extends LandscapePart {
	/**
	 * This adds nothing to LandscapePart but its own type.
	 */
	public SkyPart(String id) {
		super(id);
	}
}
