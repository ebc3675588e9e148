package rs.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds, while worker threads post their results to it.
 */
public class Loopers {
	public static void runUntil(BooleanSupplier condition) {
		runUntil(condition, Duration.ZERO);
	}

	/**
	 * Each round also moves the clock by step, for work that waits on it on other loopers.
	 */
	public static void runUntil(BooleanSupplier condition, Duration step) {
		// The limit is 20 seconds of wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("condition not reached in time");
			// Duration.ZERO runs only what is due now.
			shadowOf(Looper.getMainLooper()).idleFor(step);
			try {
				// This sleep gives worker threads time to post their results before the next
				// check.
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
