package rs.lib.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Direct pixel buffers in the platform's byte order, so native code writes ints as Java reads
 * them. Counts the bytes that are handed out and not yet released.
 */
public class IntBufferUtil {
	private static long ourAllocatedBytes = 0;

	public static synchronized Buffer create(int bytes) {
		// Counted in bytes. release() counts back 4 bytes per int of capacity.
		ourAllocatedBytes += bytes;
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	public static synchronized void release(IntBuffer buffer) {
		// Expects an int view over a buffer from create(). For example, 1024 bytes come back as
		// capacity 256 times 4.
		ourAllocatedBytes -= buffer.capacity() * 4L;
	}

	public static synchronized long getAllocatedBytes() {
		return ourAllocatedBytes;
	}
}
