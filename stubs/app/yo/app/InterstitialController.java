package yo.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad service, which cannot be had here. show(url) plays a watched ad: it reports
 * loading start, after the config's load time loading end, and then the unlock of that url. A
 * paused controller holds the ad until it is resumed; cancel() drops it.
 */
public class InterstitialController {
	public interface UnlockListener {
		void onUnlock(String url);
	}

	public interface ProgressListener {
		void onLoadingStart();

		void onLoadingEnd();
	}

	public static long loadTimeoutMs = 10000;

	private final Handler myHandler = new Handler(Looper.getMainLooper());
	private final InterstitialConfig myConfig;
	private UnlockListener myUnlockListener;
	private ProgressListener myProgressListener;
	private String myPendingUrl;
	private boolean myIsPaused = false;

	public InterstitialController(Activity activity) {
		this(activity, new InterstitialConfig());
	}

	public InterstitialController(Activity activity, InterstitialConfig config) {
		myConfig = config;
	}

	public void setUnlockListener(UnlockListener listener) {
		myUnlockListener = listener;
	}

	public void setProgressListener(ProgressListener listener) {
		myProgressListener = listener;
	}

	/**
	 * Prepares the next ad; nothing is loaded before show().
	 */
	public void start(boolean preload) {
	}

	public void show(String url) {
		myPendingUrl = url;
		if (myProgressListener != null) myProgressListener.onLoadingStart();
		if (!myIsPaused) myHandler.postDelayed(myWatched, myConfig.loadMs);
	}

	public void cancel() {
		myPendingUrl = null;
		myHandler.removeCallbacks(myWatched);
	}

	public void pause() {
		myIsPaused = true;
		myHandler.removeCallbacks(myWatched);
	}

	public void resume() {
		myIsPaused = false;
		if (myPendingUrl != null) myHandler.postDelayed(myWatched, myConfig.loadMs);
	}

	public void dispose() {
		cancel();
		myUnlockListener = null;
		myProgressListener = null;
	}

	private final Runnable myWatched = new Runnable() {
		public void run() {
			String url = myPendingUrl;
			myPendingUrl = null;
			if (myProgressListener != null) myProgressListener.onLoadingEnd();
			if (myUnlockListener != null) myUnlockListener.onUnlock(url);
		}
	};
}
