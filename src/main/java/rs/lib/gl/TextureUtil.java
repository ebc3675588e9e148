package rs.lib.gl;

import android.graphics.Bitmap;

import rs.lib.bitmap.BitmapData;

public class TextureUtil {
	/**
	 * Copies the bitmap's pixels, one ARGB int each (Bitmap.getPixels() order), row by row.
	 */
	public static BitmapData toBitmapData(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// The stride equals the width, so rows are packed: a 4x3 bitmap fills 12 ints.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BitmapData data = BitmapData.allocate(width, height);
		// put() moves the position to the end. rewind() sets it back so reads start at pixel 0.
		data.getPixels().put(pixels).rewind();
		return data;
	}
}
