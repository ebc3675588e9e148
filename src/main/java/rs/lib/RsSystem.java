package rs.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import rs.lib.thread.ThreadController;

/**
 * The application context and the controller of the one looper thread, the Android main thread.
 * mainThreadController and threadController are the same controller.
 */
public class RsSystem {
	private static RsSystem instance;

	public final ThreadController mainThreadController;
	public final ThreadController threadController;
	private final Context myContext;

	private RsSystem(Context context) {
		myContext = context;
		mainThreadController = new ThreadController(Looper.getMainLooper());
		threadController = mainThreadController;
	}

	/**
	 * Must run before any Task is made, since the Task constructor reads getInstance(). A second
	 * call replaces the instance.
	 */
	public static void init(Context context) {
		instance = new RsSystem(context);
	}

	public static RsSystem getInstance() {
		return instance;
	}

	public Context getContext() {
		return myContext;
	}

	/**
	 * Needs the ACCESS_NETWORK_STATE permission. It is false when no network is active, and also
	 * while one is still connecting.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
