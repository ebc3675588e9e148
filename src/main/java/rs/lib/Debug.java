package rs.lib;

import android.util.Log;

/**
 * Logging and the debug switches, with the counters of the loader threads that are running and
 * that were ever started.
 */
public class Debug {
	private static final String TAG = "rs";

	/**
	 * Task.log() writes only while this is true.
	 */
	public static boolean enabled = false;
	public static boolean verbose = false;
	public static boolean offline = false;

	/**
	 * Both counters are changed by WorkerTask on the task's thread. Running goes up at start and
	 * down when the result is handed back. Total never goes down.
	 */
	public static int threadsRunning = 0;
	public static int threadsTotal = 0;

	public static void log(String message) {
		Log.d(TAG, message);
	}

	/**
	 * The format is applied only when arguments are given, so a plain message may hold '%'.
	 */
	public static void log(String tag, String format, Object... args) {
		Log.d(tag, args.length == 0 ? format : String.format(format, args));
	}

	public static void warning(String message) {
		Log.w(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	public static void error(Throwable e) {
		Log.e(TAG, e.getMessage(), e);
	}

	public static void logException(String message, Throwable e) {
		Log.e(TAG, message, e);
	}
}
