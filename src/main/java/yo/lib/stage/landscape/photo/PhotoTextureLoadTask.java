/*
 * Loads the photo and its mask and merges them into one texture. The colour comes from the photo
 * and the alpha from the mask.
 */
package yo.lib.stage.landscape.photo;

import java.nio.IntBuffer;

import rs.lib.bitmap.BitmapData;
import rs.lib.display.Texture;
import rs.lib.task.Task;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Loads photo.jpg into the texture with the alpha of mask.png, so that land is opaque and sky is
 * clear.
 */
public class PhotoTextureLoadTask extends LandscapeTextureLoadTask {
	public static class Builder implements Texture.LoadTaskBuilder {
		private final Texture myTexture;
		private final LandscapeInfo myInfo;

		public Builder(Texture texture, LandscapeInfo info) {
			myTexture = texture;
			myInfo = info;
		}

		@Override
		public Task create() {
			return new PhotoTextureLoadTask(myTexture, myInfo);
		}
	}

	public PhotoTextureLoadTask(Texture texture, LandscapeInfo info) {
		super(texture, info, "photo.jpg", "mask.png");
	}

	@Override
	protected BitmapData combine(BitmapData[] images) {
		BitmapData result = copy(images[0]);
		IntBuffer pixels = result.getPixels();
		IntBuffer mask = images[1].getPixels();
		for (int i = 0; i < pixels.capacity(); i++) {
			// Keeps the mask's top byte and the photo's low three bytes: mask 0x80123456 and photo
			// 0xFF336699 give 0x80336699. The mask must have at least as many pixels as the photo,
			// or get throws.
			pixels.put(i, (mask.get(i) & 0xff000000) | (pixels.get(i) & 0x00ffffff));
		}
		return result;
	}
}
