/*
 * Loads the weather for one request on the main thread and avoids repeating work that is cached or
 * already in progress. doNeed skips the task when a cached entity exists and has not expired.
 * doStart first looks for a running task with the same location, request and provider, and if it
 * finds one it mirrors that task's progress and result. Otherwise it registers with
 * WeatherManager, takes the in-memory cache entity or reads one from the database on a worker
 * task, and then either finishes or starts a WeatherLoadTask. A timer cancels the task after
 * myTimeoutMs, and doFinish stops the timer, unregisters the task and detaches its listeners.
 */
package yo.lib.model.weather;

import rs.lib.Debug;
import rs.lib.RsError;
import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.locale.RsLocale;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.WorkerTask;
import rs.lib.util.Timer;

import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

public class WeatherTask extends Task {
	public boolean manual = false;
	/**
	 * Zero turns the timeout off. doStart and loadWeather read this value when they run, so
	 * setTimeoutMs has to be called before start to have an effect.
	 */
	private long myTimeoutMs = DEFAULT_TIMEOUT;

	/**
	 * This is true when the task waits on another task for the same key. Such a task never
	 * registers with WeatherManager, so doFinish does not unregister it either.
	 */
	private boolean myIsPendingTask;
	private WeatherTask myPendingTask;
	private WeatherLoadTask myLoadTask;
	private WeatherRequest myRequest;
	private Timer myTimeoutTimer;
	private WeatherCacheEntity myCacheEntity;
	private static final long DEFAULT_TIMEOUT = 5000;
	
	
	private EventListener onPendingLoadProgress = new EventListener() {

		@Override
		public void onEvent(Event e) {
			TaskEvent ev = (TaskEvent)e;
			progress(ev.units, ev.total);
		}
		
	};
	
	private EventListener onPendingLoadFinish = new EventListener() {

		@Override
		public void onEvent(Event e) {
			myPendingTask.onProgressSignal.remove(onPendingLoadProgress);
			myPendingTask.onFinishSignal.remove(onPendingLoadFinish);
			WeatherTask task = myPendingTask;
			myPendingTask = null;
			// A cancelled shared task cancels this one too, while it is still running.
			if (task.isCancelled()) {
				if (myIsRunning) {
					cancel();
				}
				return;
			}
			if (task.getError()!= null) {
				errorFinish(task.getError());
				return;
			}
			done();
		}
		
	};
	
	private EventListener onWeatherLoadProgress = new EventListener() {

		@Override
		public void onEvent(Event e) {
			if (!myIsCancelled) {
				TaskEvent ev = (TaskEvent)e;
				progress(ev.units, ev.total);
			}
		}
		
	};

	private EventListener onWeatherLoadFinish = new EventListener() {

		@Override
		public void onEvent(Event e) {
			log("onEvent: finish");
			if (myLoadTask != null) {
				myLoadTask.onProgressSignal.remove(onWeatherLoadProgress);
				myLoadTask.onFinishSignal.remove(onWeatherLoadFinish);
			}
			WeatherManager wm = WeatherManager.geti();
			// The cache is updated from the load task before the error check, so failed loads
			// reach the cache too.
			wm.getCache().update(myLoadTask);
			RsError error = myLoadTask.getError();
			if (error != null) {
				errorFinish(error);
				return;
			}
			// After a cancel, done is not called, so the finish that cancel already caused stays
			// the only one.
			if (!myIsCancelled) {
				done();
			}
		}
		
	};
		
	private EventListener onTimeout = new EventListener() {

		@Override
		public void onEvent(Event e) {
			Debug.log("WeatherTask.onTimeout()");
			// The task is cancelled only if it is still running. The resulting doFinish then
			// cancels the task's own load.
			if (isRunning()) cancel();
		}
		
	};

	public WeatherTask (WeatherRequest r) {
		super();
		// The task runs on the main thread, so its listeners, the cache and WeatherManager are all
		// touched from that one thread.
		setThread(RsSystem.getInstance().mainThreadController.getThread());
		this.myName = "WeatherTask, request=" + r.requestId;
		this.myLabel = RsLocale.get("Updating weather");
		this.myRequest = r;
	}

	@Override
	protected boolean doNeed() {
		// The default is true, so with ignoreLocalCache set or no cached entry, the task always
		// runs.
		boolean res = true;
		if (!myRequest.ignoreLocalCache) {
			WeatherCacheEntity item = WeatherManager.geti().getCache().getEntity(myRequest.locationId, myRequest.requestId, myRequest.providerId, false);
			if (item != null) {
				res = item.isExpired();
			}
		}
		return res;
	}

	@Override
	protected void doStart () {
		log("doStart: %s", myRequest);
		this.myIsPendingTask = false;
		WeatherTask pendingTask = WeatherManager.geti().findWeatherTask(myRequest.locationId, myRequest.requestId, myRequest.providerId);
		if (pendingTask != null) {
			// The same weather is already being loaded, wait for that task instead
			this.myIsPendingTask = true;
			myPendingTask = pendingTask;
			myPendingTask.onProgressSignal.add(onPendingLoadProgress);
			myPendingTask.onFinishSignal.add(onPendingLoadFinish);
			if (myTimeoutMs != 0) startTimeoutTimer();
			return;
		}
		// Registering here lets findWeatherTask return this task to later requests for the same
		// key.
		WeatherManager.geti().onWeatherTaskLaunch(this);
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(myRequest.locationId, myRequest.requestId, myRequest.providerId, false);
		if (entity != null) {
			onCacheEntityReady(entity);
			return;
		}
		// The database is read on a worker thread. The worker's doFinish then continues the flow
		// through onEntityTaskFinish.
		WorkerTask fetchDataTask = new WorkerTask() {

			@Override
			protected void doRun() {
				loadEntity();
			}

			@Override
			protected void doFinish(TaskEvent e) {
				onEntityTaskFinish();
			}
		};
		fetchDataTask.start();
	}
	
	private void loadEntity() {
		long t = System.currentTimeMillis();
		WeatherDatabaseHolder database = WeatherDatabaseHolder.geti();
		// The database lookup uses empty strings in place of null ids, while a new entity made in
		// onEntityTaskFinish keeps the raw ids.
		String requestId = myRequest.requestId == null ? "" : myRequest.requestId;
		String providerId = myRequest.providerId == null ? "" : myRequest.providerId;
		myCacheEntity = database.getEntity(myRequest.locationId, requestId, providerId);
		log("loadEntity: node found %b finished in %d ms", myCacheEntity != null, System.currentTimeMillis() - t); 
	}
	
	private void onEntityTaskFinish() {
		// If the task was cancelled during the read, the entity is dropped and not put into the
		// cache.
		if (!myIsCancelled) {
			if (myCacheEntity == null) {
				myCacheEntity = new WeatherCacheEntity(myRequest.locationId, myRequest.requestId, myRequest.providerId);
			}
			WeatherManager.geti().getCache().putEntity(myCacheEntity);
			onCacheEntityReady(myCacheEntity);
			// The field is cleared so the task no longer holds the entity once it is cached.
			myCacheEntity = null;
		}
	}
	
	private void onCacheEntityReady(WeatherCacheEntity entity) {
		// A missing or expired entity, or ignoreLocalCache, needs the network. A fresh entity
		// finishes the task at once without any load.
		if (entity == null || entity.isExpired() || myRequest.ignoreLocalCache) {
			if (!RsSystem.getInstance().isNetworkAvailable()) {
				errorFinish(new RsError("noConnection", "No connection"));
				return;
			}
			loadWeather();
		}
		else {
			done();
		}
	}
	
	private void loadWeather() {
		log("loadWeather:");
		myLoadTask = new WeatherLoadTask(myRequest);
		myLoadTask.onProgressSignal.add(onWeatherLoadProgress);
		myLoadTask.onFinishSignal.add(onWeatherLoadFinish);
		myLoadTask.start();
		// The timer covers the network load and the wait on a shared task, but not the database
		// read.
		if (myTimeoutMs != 0) startTimeoutTimer();
	}

	@Override
	protected void doFinish(TaskEvent e){
		log("doFinish");
        if (myTimeoutTimer != null) {
            myTimeoutTimer.onTick.remove(onTimeout);
            myTimeoutTimer.stop();
            myTimeoutTimer = null;
        }
        if (!myIsPendingTask) WeatherManager.geti().onWeatherTaskFinish(this);
		if (myIsCancelled) {
			// On cancel the own load is cancelled too; the shared task of another requester goes
			// on for its other waiters, so this task only stops listening to it. A finished child
			// left the field null or already ended.
			if (myPendingTask != null) {
				myPendingTask.onProgressSignal.remove(onPendingLoadProgress);
				myPendingTask.onFinishSignal.remove(onPendingLoadFinish);
			}
			if (myLoadTask != null) myLoadTask.cancel();
		}
	}

	private void startTimeoutTimer() {
		// Callers check myTimeoutMs before calling, so a zero here means that rule was broken.
		if (myTimeoutMs == 0) throw new RuntimeException("myTimeoutMs is 0");
		if (myTimeoutTimer == null) {
			myTimeoutTimer = new Timer(0, 1);
			myTimeoutTimer.setDelay(myTimeoutMs);
		}
		myTimeoutTimer.onTick.add(onTimeout);
		myTimeoutTimer.start();
	}
	
	public WeatherRequest getRequest() {
		return myRequest;
	}
	
	public void setTimeoutMs (long value) {
		myTimeoutMs = value;
	}
	
	/**
	 * This returns null until loadWeather has run, and always for a task that waits on another.
	 */
	public JsonLoadTask getLoadTask () {
		return myLoadTask;
	}
	
	public String toString () {
		return "[WeatherTask] " + myRequest.toString() + ", uin=" + getUin();
	}
}
