/*
 * Tests the task framework on the main looper: the order of the finish steps, how CompositeTask
 * starts successive children, fails on a child's error and takes in late children, tasks that
 * finish at once, TimeoutTask, ThreadTask, and listener removal during a signal dispatch. Step
 * tasks write their start and finish into a shared log. They finish only when the test calls done,
 * errorFinish or cancel.
 */
package rs.lib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.RsError;
import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
	/**
	 * Every Step task in a test writes to this list, so its order shows the order of the calls.
	 */
	private final List<String> log = new ArrayList<String>();

	/** A task that finishes only when the test says so. */
	private class Step extends Task {
		Step(String name) {
			setName(name);
		}

		@Override
		protected void doStart() {
			log.add("start " + myName);
		}

		@Override
		protected void doFinish(TaskEvent e) {
			log.add("doFinish " + myName);
		}
	}

	@Before
	public void setUp() {
		RsSystem.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void finishRunsDoFinishThenCallbackThenSignalOnce() {
		Step task = new Step("a");
		task.onFinishCallback = e -> log.add("callback");
		task.onFinishSignal.add(e -> log.add("signal"));
		task.start();
		// The second done and the later cancel are ignored: the log shows one finish, and the task
		// stays successful rather than cancelled.
		task.done();
		task.done();
		task.cancel();
		assertEquals(List.of("start a", "doFinish a", "callback", "signal"), log);
		assertTrue(task.isSuccess());
		assertFalse(task.isCancelled());
	}

	@Test
	public void successiveChildrenWaitForThoseBeforeThem() {
		CompositeTask group = new CompositeTask();
		Step first = new Step("first");
		Step parallel = new Step("parallel");
		Step after = new Step("after");
		// A successive child waits for every child added before it, so after starts only when both
		// first and parallel are done.
		group.add(first, false, "successive");
		group.add(parallel);
		group.add(after, false, "successive");
		group.start();
		assertEquals(List.of("start first", "start parallel"), log);
		first.done();
		assertFalse(after.isRunning());
		parallel.done();
		assertTrue(after.isRunning());
		// a child added while the group runs is taken in
		Step late = new Step("late");
		// Because late is added while the group runs, the group does not finish when after does,
		// only once late is done.
		group.add(late);
		after.done();
		assertTrue(group.isRunning());
		late.done();
		assertTrue(group.isSuccess());
	}

	@Test
	public void childErrorFailsTheGroupAndCancelsTheRest() {
		CompositeTask group = new CompositeTask();
		Step failing = new Step("failing");
		Step other = new Step("other");
		Step waiting = new Step("waiting");
		group.add(failing);
		group.add(other);
		group.add(waiting, false, "successive");
		group.start();
		RsError error = new RsError("error", "broken");
		// The group takes the child's error object as its own, cancels the running sibling and
		// never starts the successive child.
		failing.errorFinish(error);
		assertSame(error, group.getError());
		assertTrue(other.isCancelled());
		assertFalse(waiting.isRunning() || waiting.isFinished());
	}

	@Test
	public void emptyGroupAndUnneededTaskFinishAtOnce() {
		CompositeTask group = new CompositeTask();
		// With no children, the group succeeds inside start.
		group.start();
		assertTrue(group.isSuccess());
		Task unneeded = new Step("unneeded") {
			@Override
			protected boolean doNeed() {
				return false;
			}
		};
		unneeded.start();
		assertTrue(unneeded.isSuccess());
		assertEquals(List.of("doFinish unneeded"), log);
	}

	@Test
	public void timeoutTaskFinishesOnTimeWhileItsTaskGoesOn() {
		Step slow = new Step("slow");
		// With a limit of 2000 ms the task is still running at 1999 ms and successful at 2000 ms,
		// while the slow task goes on.
		TimeoutTask timeout = new TimeoutTask(2000, slow);
		timeout.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertTrue(timeout.isRunning());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(timeout.isSuccess());
		assertTrue(slow.isRunning());

		Step failing = new Step("failing");
		TimeoutTask second = new TimeoutTask(2000, failing);
		second.start();
		// An error in the wrapped task still ends the timeout task with success.
		failing.errorFinish(new RsError("error", "broken"));
		assertTrue(second.isSuccess());
	}

	@Test
	public void threadTaskBuildsItsTaskOnTheControllerAndFinishesWithIt() {
		final Step[] built = new Step[1];
		// On the main thread controller, the builder has run and its task has started before start
		// returns.
		ThreadTask task = new ThreadTask(RsSystem.getInstance().mainThreadController, () -> built[0] = new Step("built"));
		task.start();
		assertTrue(built[0].isRunning());
		built[0].done();
		assertTrue(task.isSuccess());
	}

	@Test
	public void listenerRemovingItselfDuringDispatchDoesNotDisturbOthers() {
		Step task = new Step("a");
		task.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// A listener that removes itself during dispatch does not make the signal skip the
				// listeners after it.
				task.onFinishSignal.remove(this);
				log.add("first");
			}
		});
		task.onFinishSignal.add(e -> log.add("second"));
		task.onFinishSignal.add(e -> log.add("third"));
		task.start();
		task.done();
		assertEquals(List.of("start a", "doFinish a", "first", "second", "third"), log);
	}
}
