/*
 * Reads the wrapped bitmap's size and pixels, stored row by row.
 */
package rs.lib.display;

import rs.lib.bitmap.BitmapData;

/**
 * Reads the ARGB pixels of a BitmapData.
 */
public class PixelBuffer {
	private final BitmapData myData;

	public PixelBuffer(BitmapData data) {
		myData = data;
	}

	public int getWidth() {
		return myData.getWidth();
	}

	public int getHeight() {
		return myData.getHeight();
	}

	/**
	 * x and y must lie inside the bitmap; (2, 1) in a 4-wide bitmap reads index 1 * 4 + 2 = 6.
	 */
	public int readPixel(int x, int y) {
		return myData.getPixels().get(y * myData.getWidth() + x);
	}
}
