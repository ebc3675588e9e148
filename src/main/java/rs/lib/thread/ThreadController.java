package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on one looper thread: post() queues, invoke() runs at once when called on that thread.
 */
public class ThreadController {
	private final Handler myHandler;
	private boolean myIsDisposed = false;

	public ThreadController(Looper looper) {
		myHandler = new Handler(looper);
	}

	public void post(Runnable runnable) {
		myHandler.post(runnable);
	}

	public void invoke(Runnable runnable) {
		// On the same thread the runnable runs before invoke() returns, ahead of anything already
		// posted.
		if (Thread.currentThread() == getThread()) {
			runnable.run();
			return;
		}
		post(runnable);
	}

	public Thread getThread() {
		return myHandler.getLooper().getThread();
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	public void dispose() {
		myIsDisposed = true;
		// Drops every queued runnable. isDisposed is only a flag; post() does not check it.
		myHandler.removeCallbacksAndMessages(null);
	}
}
