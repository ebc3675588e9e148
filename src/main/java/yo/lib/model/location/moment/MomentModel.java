/*
 * Relays the weather changes of one Location as MomentModelDelta events with only the weather flag
 * set. The constructor subscribes to the location's weather signal. dispose() must unsubscribe, or
 * that signal keeps this model referenced.
 */
package yo.lib.model.location.moment;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.time.Moment;
import yo.lib.model.location.Location;

/**
 * A location at a moment; onChange is dispatched with a MomentModelDelta when its weather loads.
 */
public class MomentModel {
	public final Signal onChange = new Signal();
	public final Moment moment = new Moment();
	private final Location myLocation;

	public MomentModel(Location location) {
		myLocation = location;
		location.weather.onChange.add(onWeatherChange);
	}

	public void dispose() {
		myLocation.weather.onChange.remove(onWeatherChange);
	}

	private final EventListener onWeatherChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			MomentModelDelta delta = new MomentModelDelta();
			delta.weather = true;
			onChange.dispatch(new ObjectEvent("change", delta));
		}
	};
}
