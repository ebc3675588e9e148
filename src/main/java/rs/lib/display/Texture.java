package rs.lib.display;

import rs.lib.bitmap.BitmapData;
import rs.lib.task.Task;

/**
 * An image that the renderer draws, with the task builder that loads it. The texture owns its
 * BitmapData and releases it on dispose.
 */
public class Texture {
	public interface LoadTaskBuilder {
		Task create();
	}

	public LoadTaskBuilder loadTaskBuilder;
	/** Texture pixels per stage pixel. */
	public float resolution = 1;
	private BitmapData myData;

	public void setBitmapData(BitmapData data) {
		// The old data is released before it is replaced, so the texture holds one bitmap at a
		// time.
		if (myData != null) myData.release();
		myData = data;
	}

	public int getWidth() {
		return myData == null ? 0 : myData.getWidth();
	}

	public int getHeight() {
		return myData == null ? 0 : myData.getHeight();
	}

	public PixelBuffer getPixelBuffer() {
		// Each call makes a new reader over the same data. It is null before data is set and after
		// dispose().
		return myData == null ? null : new PixelBuffer(myData);
	}

	public void dispose() {
		// Releases the bitmap; the texture then reports size 0.
		setBitmapData(null);
	}
}
