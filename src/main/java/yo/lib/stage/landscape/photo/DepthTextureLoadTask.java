/*
 * Loads a landscape's depth map as a single image and gives the texture its own copy of the
 * pixels. The Builder makes a new task, with its own requests, each time create is called.
 */
package yo.lib.stage.landscape.photo;

import rs.lib.bitmap.BitmapData;
import rs.lib.display.Texture;
import rs.lib.task.Task;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Loads depth_map.png into the depth texture.
 */
public class DepthTextureLoadTask extends LandscapeTextureLoadTask {
	public static class Builder implements Texture.LoadTaskBuilder {
		private final Texture myTexture;
		private final LandscapeInfo myInfo;

		public Builder(Texture texture, LandscapeInfo info) {
			myTexture = texture;
			myInfo = info;
		}

		@Override
		public Task create() {
			return new DepthTextureLoadTask(myTexture, myInfo);
		}
	}

	public DepthTextureLoadTask(Texture texture, LandscapeInfo info) {
		super(texture, info, "depth_map.png");
	}

	@Override
	protected BitmapData combine(BitmapData[] images) {
		// The copy is needed because the base class releases the loaded bitmap right after it sets
		// the texture.
		return copy(images[0]);
	}
}
