package rs.lib.util;

public class MemoryUtil {
	/**
	 * Megabytes that the heap can still grow by.
	 */
	public static long getAvailableMb() {
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		// Heap limit less used memory, which is more than the free part of the current heap.
		return (runtime.maxMemory() - used) / (1024 * 1024);
	}
}
