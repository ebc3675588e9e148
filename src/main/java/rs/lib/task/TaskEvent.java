package rs.lib.task;

import rs.lib.event.Event;

/**
 * A task's start, progress or finish; a progress event carries the units done of the total.
 */
public class TaskEvent extends Event {
	private final Task myTask;
	public final int units;
	public final int total;

	public TaskEvent(String type, Task task) {
		// Start and finish events carry 0 units of 0.
		this(type, task, 0, 0);
	}

	public TaskEvent(String type, Task task, int units, int total) {
		super(type);
		myTask = task;
		this.units = units;
		this.total = total;
	}

	public Task getTask() {
		return myTask;
	}
}
