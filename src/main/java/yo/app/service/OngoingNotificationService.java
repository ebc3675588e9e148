/*
 * Ties one OngoingNotificationController to the service's lifetime. The controller is created and
 * started in onCreate, then stopped and dropped in onDestroy.
 */
package yo.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import yo.host.notification.OngoingNotificationController;

/**
 * Keeps the ongoing weather notification while it runs.
 */
public class OngoingNotificationService extends Service {
	private OngoingNotificationController myController;

	@Override
	public void onCreate() {
		super.onCreate();
		myController = new OngoingNotificationController(this);
		myController.start();
	}

	@Override
	public void onDestroy() {
		myController.stop();
		myController = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service can only be started.
		return null;
	}
}
