package rs.lib;

/**
 * Holds device-wide values as statics, one set per process.
 */
public class Device {
	/**
	 * Display density, pixels per density-independent pixel; the app sets it at start.
	 */
	public static float density = 1;
}
