package rs.lib.task;

import rs.lib.Debug;

/**
 * A task whose doRun() runs on a worker thread; it then finishes on its own thread, with the error
 * that doRun() left in myError, if any. A task cancelled meanwhile stays as it is.
 */
public abstract class WorkerTask extends Task {
	protected abstract void doRun();

	@Override
	protected void doStart() {
		// Runs on the task's thread, as does the decrement, so the counters are changed from one
		// thread.
		Debug.threadsTotal++;
		Debug.threadsRunning++;
		new Thread(new Runnable() {
			public void run() {
				doRun();
				// The finish is posted back to the task's thread. A task cancelled meanwhile is
				// left alone, but the counter still drops.
				myThreadController.post(new Runnable() {
					public void run() {
						Debug.threadsRunning--;
						if (!myIsRunning) return;
						if (myError != null) errorFinish(myError);
						else done();
					}
				});
			}
		}).start();
	}
}
