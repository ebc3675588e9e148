package rs.lib.task;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Finishes when its task does, whatever its outcome, which stays on the task; or when the time is
 * up, and the task then goes on by itself. So a slow or failing task never holds up a group.
 */
public class TimeoutTask extends Task {
	private final Task myTask;
	private final Timer myTimer;

	public TimeoutTask(long timeoutMs, Task task) {
		myTask = task;
		// One tick, timeoutMs after start.
		myTimer = new Timer(timeoutMs, 1);
	}

	@Override
	protected void doStart() {
		myTask.onFinishSignal.add(onTaskFinish);
		myTimer.onTick.add(onTimeout);
		myTimer.start();
		// A task already started elsewhere is only watched, not started again.
		if (!myTask.isRunning() && !myTask.isFinished()) myTask.start();
	}

	@Override
	protected void doFinish(TaskEvent e) {
		myTimer.stop();
		myTimer.onTick.remove(onTimeout);
		myTask.onFinishSignal.remove(onTaskFinish);
		// Only a cancel of this task stops the inner one. A timeout leaves it running.
		if (myIsCancelled) myTask.cancel();
	}

	private final EventListener onTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Finishes as done even when the inner task failed or was cancelled.
			done();
		}
	};

	private final EventListener onTimeout = new EventListener() {
		@Override
		public void onEvent(Event e) {
			done();
		}
	};
}
