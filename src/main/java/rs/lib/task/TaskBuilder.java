/*
 * Makes a task on demand; ThreadTask calls it on its target thread.
 */
package rs.lib.task;

public interface TaskBuilder {
	Task build();
}
