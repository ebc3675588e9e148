package rs.lib.task;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Runs its children and finishes when all have finished, or with the first child's error. A child
 * added as "successive" starts only after every child added before it has finished; any other
 * child starts at once. Children may be added while the task runs.
 */
public class CompositeTask extends Task {
	private static class Child {
		final Task task;
		final boolean successive;
		boolean started = false;

		Child(Task task, boolean successive) {
			this.task = task;
			this.successive = successive;
		}
	}

	private final ArrayList<Child> myChildren = new ArrayList<Child>();
	/**
	 * True only inside start(). It stops checkFinish() from calling done() before doStart() has
	 * added every child.
	 */
	private boolean myIsStarting = false;

	public void add(Task task) {
		add(task, true, null);
	}

	public void add(Task task, boolean progressable, String mode) {
		task.progressable = progressable;
		task.onFinishSignal.add(onChildFinish);
		// Any mode other than "successive", null included, starts the child at once.
		myChildren.add(new Child(task, "successive".equals(mode)));
		// Added while running, the child starts now if its turn has come. Added before start, it
		// waits for doStart().
		if (myIsRunning) launchReady();
	}

	/**
	 * The finish check waits until doStart() has added all that it adds, so a child that finishes
	 * at once cannot end the task early.
	 */
	@Override
	public void start() {
		myIsStarting = true;
		try {
			super.start();
		} finally {
			myIsStarting = false;
		}
		// Handles a group with no children, or whose children all finished during start(). If
		// doNeed() already finished it, myIsRunning is false and this returns.
		checkFinish();
	}

	@Override
	protected void doStart() {
		launchReady();
	}

	/**
	 * A cancel or an error leaves no child running.
	 */
	@Override
	protected void doFinish(TaskEvent e) {
		// Walks a copy, so the list may change while children are cancelled.
		for (Child child : new ArrayList<Child>(myChildren)) {
			// A child cancelled here reports to onChildFinish. That returns at once, because
			// finish() cleared myIsRunning before doFinish().
			if (child.task.isRunning()) child.task.cancel();
		}
	}

	@Override
	protected void doDispose() {
		for (Child child : new ArrayList<Child>(myChildren)) {
			child.task.onFinishSignal.remove(onChildFinish);
			child.task.dispose();
		}
		myChildren.clear();
	}

	private void launchReady() {
		boolean allBeforeFinished = true;
		// Stops as soon as the group stops running, for example when a child that just started
		// ended it with an error.
		for (int i = 0; i < myChildren.size() && myIsRunning; i++) {
			Child child = myChildren.get(i);
			if (!child.started && (!child.successive || allBeforeFinished)) {
				child.started = true;
				child.task.start();
			}
			// A child not yet started counts as unfinished. So with A running and B successive, B
			// waits, and the launchReady() after A finishes starts it.
			allBeforeFinished &= child.task.isFinished();
		}
	}

	private void checkFinish() {
		if (!myIsRunning || myIsStarting) return;
		for (Child child : myChildren) {
			// A child never started counts as unfinished, so the group waits for it.
			if (!child.task.isFinished()) return;
		}
		done();
	}

	private final EventListener onChildFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Task task = ((TaskEvent) e).getTask();
			// A task finishes only once, so its listener is dropped.
			task.onFinishSignal.remove(this);
			if (!myIsRunning) return;
			// A cancelled child does not fail the group; it counts as finished.
			if (!task.isCancelled() && task.getError() != null) {
				errorFinish(task.getError());
				return;
			}
			launchReady();
			checkFinish();
		}
	};
}
