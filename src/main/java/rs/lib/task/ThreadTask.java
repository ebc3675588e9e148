/*
 * Bridges two threads: the inner task is built, started and cancelled through the target
 * controller, and its outcome comes back through this task's own controller.
 */
package rs.lib.task;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.ThreadController;

/**
 * Builds a task on the given controller's thread, runs it there and finishes as it does.
 */
public class ThreadTask extends Task {
	private final ThreadController myTargetController;
	private final TaskBuilder myBuilder;
	private Task myTask;

	public ThreadTask(ThreadController controller, TaskBuilder builder) {
		myTargetController = controller;
		myBuilder = builder;
	}

	@Override
	protected void doStart() {
		myTargetController.invoke(new Runnable() {
			public void run() {
				myTask = myBuilder.build();
				myTask.onFinishSignal.add(onTaskFinish);
				myTask.start();
			}
		});
	}

	@Override
	protected void doFinish(TaskEvent e) {
		final Task task = myTask;
		// Only a cancel is passed on, since otherwise the inner task has already ended; it may
		// also not exist yet if the build has not run.
		if (!myIsCancelled || task == null) return;
		task.onFinishSignal.remove(onTaskFinish);
		myTargetController.invoke(new Runnable() {
			public void run() {
				task.cancel();
			}
		});
	}

	private final EventListener onTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			final Task task = ((TaskEvent) e).getTask();
			task.onFinishSignal.remove(this);
			myThreadController.invoke(new Runnable() {
				public void run() {
					// Drops an outcome that arrives after this task has already ended, such as
					// after a cancel.
					if (!myIsRunning) return;
					if (task.isCancelled()) cancel();
					else if (task.getError() != null) errorFinish(task.getError());
					else done();
				}
			});
		}
	};
}
