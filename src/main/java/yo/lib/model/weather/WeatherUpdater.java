package yo.lib.model.weather;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.util.Timer;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.cache.WeatherCacheEntity;

/**
 * Keeps one kind of weather of a location loaded: it runs a WeatherTask for the location's
 * request, again when the weather expires, and after a failure by the retry intervals (the last
 * one repeats). Each load dispatches onUpdate with the weather JSON. A location found by geo
 * location and not in the user's list is transient; its weather is not loaded while transient
 * locations are ignored.
 */
public class WeatherUpdater {
	private static final long MINUTE = 60 * 1000;
	/**
	 * Retry delays for current weather. Four failures in a row wait 1, 5, 15 and then 15 minutes,
	 * because the last interval repeats.
	 */
	public static final long[] LONG_CURRENT_RETRY_INTERVALS = {MINUTE, 5 * MINUTE, 15 * MINUTE};
	public static final long[] LONG_FORECAST_RETRY_INTERVALS = {5 * MINUTE, 15 * MINUTE, 60 * MINUTE};

	/** A background update loads without the user asking for it. */
	public boolean background = false;
	public final Signal onUpdate = new Signal();

	private final Location myLocation;
	private final String myRequestId;
	/**
	 * Until setServerRetryIntervals is called, every retry waits one minute.
	 */
	private long[] myRetryIntervals = {MINUTE};
	private int myRetryCount = 0;
	private boolean myIgnoreTransientLocations = false;
	private boolean myIsRunning = false;
	private final Timer myTimer = new Timer(0, 1);
	private WeatherTask myTask;

	public WeatherUpdater(Location location, String requestId) {
		myLocation = location;
		myRequestId = requestId;
		myTimer.onTick.add(onTimer);
	}

	public void setServerRetryIntervals(long[] intervals) {
		myRetryIntervals = intervals;
	}

	public void setIgnoreTransientLocations(boolean value) {
		myIgnoreTransientLocations = value;
		// Re-checks at once. update() does nothing while a task is still loading.
		if (myIsRunning) update();
	}

	public void start() {
		if (myIsRunning) return;
		myIsRunning = true;
		update();
	}

	public void stop() {
		myIsRunning = false;
		myTimer.stop();
		if (myTask != null) myTask.cancel();
	}

	private void update() {
		myTimer.stop();
		// Only one task runs at a time. Its finish schedules the next load.
		if (myTask != null) return;
		LocationManager manager = myLocation.getManager();
		String id = myLocation.getId();
		// A location that is not in the list is skipped without setting a timer. It loads again
		// only after another start() or setIgnoreTransientLocations call.
		if (myIgnoreTransientLocations && !manager.have(manager.resolveId(id))) return;
		myTask = new WeatherTask(manager.createWeatherRequest(id, myRequestId));
		// The task is manual unless this updater is a background one.
		myTask.manual = !background;
		myTask.onFinishSignal.add(onTaskFinish);
		myTask.start();
	}

	private void schedule(long delayMs) {
		// A past expire time gives a negative delay. Clamping it to 0 makes expired weather reload
		// at once.
		myTimer.setDelay(Math.max(delayMs, 0));
		myTimer.start();
	}

	private final EventListener onTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			WeatherTask task = myTask;
			// myTask is cleared first so that the next update() can start a new task.
			myTask = null;
			task.onFinishSignal.remove(this);
			// After stop() the result is dropped, and neither onUpdate nor a timer follows.
			if (!myIsRunning) return;
			WeatherRequest r = task.getRequest();
			// With create false the cache is only read. A null entity means the load stored
			// nothing.
			WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(r.locationId, r.requestId, r.providerId, false);
			if (!task.isSuccess() || entity == null || entity.getJson() == null) {
				// The post-increment makes the first failure use the first interval. The index
				// stops at the last interval.
				schedule(myRetryIntervals[Math.min(myRetryCount++, myRetryIntervals.length - 1)]);
				return;
			}
			// A success restarts the retry sequence from the first interval.
			myRetryCount = 0;
			onUpdate.dispatch(new ObjectEvent("update", entity.getJson()));
			// Example: current weather loaded just now expires in 20 minutes, so the timer fires
			// then.
			schedule(entity.getExpireTime() - System.currentTimeMillis());
		}
	};

	private final EventListener onTimer = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};
}
