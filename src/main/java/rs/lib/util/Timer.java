package rs.lib.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Ticks on the main thread every delay milliseconds, repeatCount times (0 means without end).
 */
public class Timer {
	public final Signal onTick = new Signal();

	/**
	 * Always the main looper, whatever thread makes the timer, so ticks dispatch there.
	 */
	private final Handler myHandler = new Handler(Looper.getMainLooper());
	private long myDelay;
	private final int myRepeatCount;
	private int myCount = 0;
	private boolean myIsRunning = false;
	private long myLastTickMs;
	private long myDelta = 0;

	public Timer(long delay) {
		this(delay, 0);
	}

	public Timer(long delay, int repeatCount) {
		myDelay = delay;
		myRepeatCount = repeatCount;
	}

	/**
	 * A new delay applies from the next tick that is queued.
	 */
	public void setDelay(long delay) {
		myDelay = delay;
	}

	/**
	 * Starting again restarts the delay; a timer that has run out its count starts a new count.
	 */
	public void start() {
		// Drops a pending tick, so a restart never leaves two ticks queued.
		myHandler.removeCallbacks(myTick);
		// For example, with repeatCount 1, calling start() again after the tick resets the count
		// and ticks once more.
		if (myRepeatCount != 0 && myCount >= myRepeatCount) myCount = 0;
		myIsRunning = true;
		// The start time for the first tick's delta.
		myLastTickMs = SystemClock.uptimeMillis();
		myHandler.postDelayed(myTick, myDelay);
	}

	public void stop() {
		myIsRunning = false;
		myHandler.removeCallbacks(myTick);
	}

	public void cancel() {
		stop();
	}

	public void dispose() {
		stop();
	}

	public void reset() {
		stop();
		// Unlike stop(), this also clears the count.
		myCount = 0;
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	/**
	 * Milliseconds between the last tick and the one before it (or the start).
	 */
	public long getDelta() {
		return myDelta;
	}

	private final Runnable myTick = new Runnable() {
		public void run() {
			long now = SystemClock.uptimeMillis();
			// Measured uptime. A tick that runs late shows a delta above the delay, such as 1016
			// for 1000.
			myDelta = now - myLastTickMs;
			myLastTickMs = now;
			myCount++;
			// The last tick marks the timer stopped before listeners run, so isRunning() is
			// already false inside them.
			if (myRepeatCount != 0 && myCount >= myRepeatCount) {
				myIsRunning = false;
			} else {
				// The next tick is queued before dispatch, so a listener may call stop() or
				// start() on it.
				myHandler.postDelayed(myTick, myDelay);
			}
			onTick.dispatch(new Event("tick"));
		}
	};
}
