package yo.lib.model.weather;

import rs.lib.RsError;
import rs.lib.a_2;
import rs.lib.j.b;
import rs.lib.n.c;
import rs.lib.o_2;
import rs.lib.u.d;
import rs.lib.u.f;
import rs.lib.u.h;
import rs.lib.util.k;

import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

public class WeatherTask extends d {
	public boolean manual = false;
	private long myTimeoutMs = DEFAULT_TIMEOUT;

	private boolean myIsPendingTask;
	private WeatherTask myPendingTask;
	private WeatherLoadTask myLoadTask;
	private WeatherRequest myRequest;
	private k myTimeoutTimer;
	private WeatherCacheEntity myCacheEntity;
	private static final long DEFAULT_TIMEOUT = 5000;
	
	
	private rs.lib.j.d onPendingLoadProgress = new rs.lib.j.d() {

		@Override
		public void onEvent(rs.lib.j.b e) {
			f ev = (f)e;
			progress(ev.a, ev.b);
		}
		
	};
	
	private rs.lib.j.d onPendingLoadFinish = new rs.lib.j.d() {

		@Override
		public void onEvent(rs.lib.j.b e) {
			// Detach from the shared task before reading its result, so this listener never fires
			// twice and the other task keeps no reference to this one.
			myPendingTask.onProgressSignal.b(onPendingLoadProgress);
			myPendingTask.onFinishSignal.b(onPendingLoadFinish);
			WeatherTask task = myPendingTask;
			myPendingTask = null;
			// A cancelled shared task cancels this one too, but only while it is still running,
			// since a timeout may already have cancelled it.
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
	
	private rs.lib.j.d onWeatherLoadProgress = new rs.lib.j.d() {

		@Override
		public void onEvent(rs.lib.j.b e) {
			if (!myIsCancelled) {
				f ev = (f)e;
				progress(ev.a, ev.b);
			}
		}
		
	};

	private rs.lib.j.d onWeatherLoadFinish = new rs.lib.j.d() {

		@Override
		public void onEvent(rs.lib.j.b e) {
			log("onEvent: finish");
			if (myLoadTask != null) {
				myLoadTask.onProgressSignal.b(onWeatherLoadProgress);
				myLoadTask.onFinishSignal.b(onWeatherLoadFinish);
			}
			WeatherManager wm = WeatherManager.geti();
			// The cache is updated before the error check, so a failed load is also recorded in
			// the cache.
			wm.getCache().update(myLoadTask);
			rs.lib.RsError error = myLoadTask.getError();
			if (error != null) {
				errorFinish(error);
				return;
			}
			// A cancel may race with the finish event; done() is skipped then, because
			// cancellation already ends the task.
			if (!myIsCancelled) {
				done();
			}
		}
		
	};
		
	private rs.lib.j.d onTimeout = new rs.lib.j.d() {

		@Override
		public void onEvent(rs.lib.j.b e) {
			a_2.a("WeatherTask.onTimeout()");
			if (isRunning()) cancel();
		}
		
	};

	public WeatherTask (WeatherRequest r) {
		super();
		setThread(o_2.b().b.c());
		this.myName = "WeatherTask, request=" + r.requestId;
		this.myLabel = rs.lib.o.a.a("Updating weather");
		this.myRequest = r;
	}

	@Override
	protected boolean doNeed() {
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
		// While this task only waits on another, it is never registered with the manager, and
		// doFinish skips the unregister to match.
		if (pendingTask != null) {
			// The same weather is already being loaded, wait for that task instead
			this.myIsPendingTask = true;
			myPendingTask = pendingTask;
			myPendingTask.onProgressSignal.a(onPendingLoadProgress);
			myPendingTask.onFinishSignal.a(onPendingLoadFinish);
			// A timeout of 0 disables the timer; startTimeoutTimer rejects 0, so every call site
			// checks it first.
			if (myTimeoutMs != 0) startTimeoutTimer();
			return;
		}
		WeatherManager.geti().onWeatherTaskLaunch(this);
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(myRequest.locationId, myRequest.requestId, myRequest.providerId, false);
		if (entity != null) {
			onCacheEntityReady(entity);
			return;
		}
		// The database lookup runs off this task's thread; onEntityTaskFinish then resumes the
		// flow once the lookup ends.
		h fetchDataTask = new h() {

			@Override
			protected void doRun() {
				loadEntity();
			}

			@Override
			protected void doFinish(f e) {
				onEntityTaskFinish();
			}
		};
		fetchDataTask.start();
	}
	
	private void loadEntity() {
		long t = System.currentTimeMillis();
		WeatherDatabaseHolder rc = WeatherDatabaseHolder.geti();
		// A null request or provider id becomes an empty string for the database query, while the
		// new entity below keeps the raw values.
		String requestId = myRequest.requestId == null ? "" : myRequest.requestId;
		String providerId = myRequest.providerId == null ? "" : myRequest.providerId;
		myCacheEntity = rc.getEntity(myRequest.locationId, requestId, providerId);
		log("loadEntity: node found %b finished in %d ms", myCacheEntity != null, System.currentTimeMillis() - t); 
	}
	
	private void onEntityTaskFinish() {
		// If cancelled during the database read, nothing is cached and no network load starts.
		if (!myIsCancelled) {
			if (myCacheEntity == null) {
				myCacheEntity = new WeatherCacheEntity(myRequest.locationId, myRequest.requestId, myRequest.providerId);
			}
			WeatherManager.geti().getCache().putEntity(myCacheEntity);
			onCacheEntityReady(myCacheEntity);
			// Cleared so the entity is held only by the cache, not by this task.
			myCacheEntity = null;
		}
	}
	
	private void onCacheEntityReady(WeatherCacheEntity entity) {
		// With ignoreLocalCache set, an entity that is still valid is reloaded anyway.
		if (entity == null || entity.isExpired() || myRequest.ignoreLocalCache) {
			o_2 nativeProxy = o_2.b();
			if (!nativeProxy.f()) {
				errorFinish(new rs.lib.RsError("noConnection", "No connection"));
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
		myLoadTask.onProgressSignal.a(onWeatherLoadProgress);
		myLoadTask.onFinishSignal.a(onWeatherLoadFinish);
		myLoadTask.start();
		if (myTimeoutMs != 0) startTimeoutTimer();
	}

	@Override
	protected void doFinish(f e){
		log("doFinish");
        // The timer is stopped and detached first, so a late tick cannot cancel a task that has
        // already finished.
        if (myTimeoutTimer != null) {
            myTimeoutTimer.c.b(onTimeout);
            myTimeoutTimer.b();
            myTimeoutTimer = null;
        }
        if (!myIsPendingTask) WeatherManager.geti().onWeatherTaskFinish(this);
		if (myIsCancelled) {
			// On cancel the child tasks are cancelled too; a finished child left the field null or
			// already ended.
			if (myPendingTask != null) myPendingTask.cancel();
			if (myLoadTask != null) myLoadTask.cancel();
		}
	}

	private void startTimeoutTimer() {
		if (myTimeoutMs == 0) throw new RuntimeException("myTimeoutMs is 0");
		// The timer is created once and reused, so a second start restarts the same timer.
		if (myTimeoutTimer == null) {
			myTimeoutTimer = new k(0, 1);
			myTimeoutTimer.a(myTimeoutMs);
		}
		myTimeoutTimer.c.a(onTimeout);
		myTimeoutTimer.a();
	}
	
	public WeatherRequest getRequest() {
		return myRequest;
	}
	
	public void setTimeoutMs (long value) {
		myTimeoutMs = value;
	}
	
	public c getLoadTask () {
		return myLoadTask;
	}
	
	public String toString () {
		return "[WeatherTask] " + myRequest.toString() + ", uin=" + getUin();
	}
}
