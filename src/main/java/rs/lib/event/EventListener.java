/*
 * The callback a Signal calls once for each dispatched event.
 */
package rs.lib.event;

public interface EventListener {
	void onEvent(Event e);
}
