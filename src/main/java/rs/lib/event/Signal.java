package rs.lib.event;

import java.util.ArrayList;

/**
 * A list of listeners that an event is dispatched to. Dispatch walks a copy of the list, so a
 * listener may add or remove listeners, itself included, while it is called.
 */
public class Signal {
	private final ArrayList<EventListener> myListeners = new ArrayList<EventListener>();

	public synchronized void add(EventListener listener) {
		// A listener already present is not added again, so it is called once per dispatch.
		if (!myListeners.contains(listener)) myListeners.add(listener);
	}

	public synchronized void remove(EventListener listener) {
		myListeners.remove(listener);
	}

	public void dispatch(Event e) {
		EventListener[] listeners;
		synchronized (this) {
			// Only the copy is made under the lock. Listeners run outside it, so a listener may
			// call add() or remove() freely.
			listeners = myListeners.toArray(new EventListener[0]);
		}
		for (EventListener listener : listeners) {
			listener.onEvent(e);
		}
	}
}
