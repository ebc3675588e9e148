/*
 * Holds a bitmap's pixels, one int per pixel, with its size, either in a buffer from IntBufferUtil
 * or around a caller's int array. Only the IntBufferUtil buffer is handed back by release(), and a
 * second release() does nothing.
 */
package rs.lib.bitmap;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import rs.lib.util.IntBufferUtil;

public class BitmapData {
	private IntBuffer pixels;
	private final int width;
	private final int height;
	private final boolean pooled;
	
	public static BitmapData allocate(int width, int height) {
		// Asks for four bytes per pixel and views them as ints: for example, 4x2 gives 32 bytes
		// and an 8-int buffer.
		IntBuffer buffer = ((ByteBuffer)IntBufferUtil.create(width * height * 4).rewind()).asIntBuffer();
		BitmapData result = new BitmapData(buffer, width, height, true);

		return result;
	}
	
	public static BitmapData wrap(int[] buffer, int width, int height) {
		IntBuffer intBuf = IntBuffer.wrap(buffer);
		BitmapData result = new BitmapData(intBuf, width, height, false);
		return result;
	}
	
	public IntBuffer getPixels() {
		return pixels;
	}
		
	private BitmapData(IntBuffer pixels, int width, int height, boolean pooled) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.pooled = pooled;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void release() {
		if(pooled && pixels != null) {
			IntBufferUtil.release(pixels);
			pixels = null;
		}
	}
}
