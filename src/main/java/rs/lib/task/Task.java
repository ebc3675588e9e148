/*
 * Subclasses fill in the hooks: doNeed() can skip the work, doStart() begins it, doCancel() stops
 * it and doDispose() frees resources, while the work itself ends by calling done() or
 * errorFinish(). State moves one way, from idle to running to finished, kept in myIsRunning and
 * myIsFinished. finish() acts only while the task is running, so a later done() or cancel() does
 * nothing.
 */
package rs.lib.task;

import rs.lib.Debug;
import rs.lib.RsError;
import rs.lib.RsSystem;
import rs.lib.event.Signal;
import rs.lib.thread.ThreadController;

/**
 * A unit of work that starts once and finishes once: done, with an error, or cancelled. On finish
 * doFinish() runs first, then onFinishCallback, then onFinishSignal. A task lives on the thread of
 * its controller, where it is started and finishes.
 */
public class Task {
	public interface FinishCallback {
		void onFinish(TaskEvent e);
	}

	private static int ourUinCounter = 0;

	public final Signal onStartSignal = new Signal();
	public final Signal onProgressSignal = new Signal();
	public final Signal onFinishSignal = new Signal();
	public FinishCallback onFinishCallback;
	public boolean progressable = true;

	protected String myName;
	protected String myLabel;
	protected ThreadController myThreadController;
	protected boolean myIsRunning = false;
	protected boolean myIsCancelled = false;
	protected RsError myError;
	private boolean myIsFinished = false;
	/**
	 * Each task takes the next number of a shared static counter, so the first task built gets 1.
	 */
	private final int myUin = ++ourUinCounter;

	public Task() {
		// RsSystem.init() must have run first; otherwise getInstance() gives null and this line
		// throws.
		myThreadController = RsSystem.getInstance().threadController;
	}

	/**
	 * All tasks live on the one looper thread that RsSystem controls; another thread has no
	 * controller.
	 */
	public void setThread(Thread thread) {
		// Any thread but the controller's throws; the controller's own thread changes nothing.
		if (thread != myThreadController.getThread()) throw new IllegalArgumentException("No thread controller for " + thread);
	}

	public void start() {
		// A task that has finished cannot run again; build a new one instead.
		if (myIsRunning || myIsFinished) throw new IllegalStateException("Task started twice, " + this);
		myIsRunning = true;
		// Start listeners run before doNeed(), so they see the start even when the task has
		// nothing to do.
		onStartSignal.dispatch(new TaskEvent("start", this));
		// When doNeed() is false the task finishes at once as a success, and doStart() never runs.
		if (!doNeed()) {
			done();
			return;
		}
		doStart();
	}

	public void done() {
		finish();
	}

	public void errorFinish(RsError error) {
		// The error is set before finish(), so doFinish() and the finish listeners already see it.
		myError = error;
		finish();
	}

	public void cancel() {
		// Cancelling a task that is not running is ignored; doCancel() runs while myIsRunning is
		// still true.
		if (!myIsRunning) return;
		myIsCancelled = true;
		doCancel();
		finish();
	}

	public void dispose() {
		// A running task first finishes as cancelled, so its listeners hear of it before its
		// resources go.
		cancel();
		doDispose();
	}

	protected void progress(int units, int total) {
		onProgressSignal.dispatch(new TaskEvent("progress", this, units, total));
	}

	private void finish() {
		// Only the first ending while the task runs sends the finish event.
		if (!myIsRunning) return;
		// Both flags change before any hook runs, so listeners see the task as finished and not
		// running.
		myIsRunning = false;
		myIsFinished = true;
		TaskEvent e = new TaskEvent("finish", this);
		doFinish(e);
		if (onFinishCallback != null) onFinishCallback.onFinish(e);
		onFinishSignal.dispatch(e);
	}

	protected boolean doNeed() {
		return true;
	}

	protected void doStart() {
	}

	protected void doCancel() {
	}

	protected void doFinish(TaskEvent e) {
	}

	protected void doDispose() {
	}

	protected void log(String format, Object... args) {
		if (Debug.enabled) Debug.log(getClass().getSimpleName(), format, args);
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	public boolean isFinished() {
		return myIsFinished;
	}

	public boolean isCancelled() {
		return myIsCancelled;
	}

	public boolean isSuccess() {
		// A cancelled or failed task is no success, and neither is one still running.
		return myIsFinished && !myIsCancelled && myError == null;
	}

	public RsError getError() {
		return myError;
	}

	public String getName() {
		return myName;
	}

	public void setName(String name) {
		myName = name;
	}

	public int getUin() {
		return myUin;
	}

	@Override
	public String toString() {
		return "[" + getClass().getSimpleName() + "] name=" + myName + ", uin=" + myUin;
	}
}
