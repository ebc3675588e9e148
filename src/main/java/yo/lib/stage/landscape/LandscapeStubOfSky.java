package yo.lib.stage.landscape;

import rs.lib.display.SizedDisplayObject;

/**
 * Fills the area below the horizon with the sky while the photo above it is still translucent.
 */
public class LandscapeStubOfSky extends SizedDisplayObject {
	/**
	 * The landscape this stub belongs to; set once at construction.
	 */
	private final Landscape myLandscape;

	public LandscapeStubOfSky(Landscape landscape) {
		myLandscape = landscape;
	}
}
