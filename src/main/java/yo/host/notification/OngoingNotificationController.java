/*
 * Keeps a foreground ongoing weather notification for a service. start() builds the models,
 * registers a receiver for forecast-item broadcasts, subscribes to moment and settings changes,
 * turns on background weather auto-updates, posts the notification with startForeground, and
 * creates a five-minute timer. Moment changes, settings changes, timer ticks and received
 * broadcasts all rebuild the notification through updateNotification, which gets its content from
 * OngoingNotificationView and reposts it under the same id. Selecting a forecast item moves the
 * shown moment to that day or time, and the timer later returns it to live. stop() reverses
 * start() and may only follow it.
 */
package yo.host.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

import rs.lib.Debug;
import rs.lib.DeviceInfo;
import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtil;
import rs.lib.util.Timer;

import yo.app.activity.MainActivity;
import yo.app.service.OngoingNotificationService;
import yo.host.model.settings.AppSettings;
import yo.host.model.settings.SettingsHolder;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;

public class OngoingNotificationController {
	/**
	 * Used only to call startForeground.
	 */
	private OngoingNotificationService service;
	private NotificationChannel channel;
	private ForecastItemReceiver forecastReceiver;
	/**
	 * Null before start() and after stop(). start() treats a non-null value as already started.
	 */
	private ModelHolder models;
	private Timer updateTimer;
	private Notification notification;
	/**
	 * Applies the current transient-location setting to the forecast updater before rebuilding, so
	 * the view and the updater agree.
	 */
	private EventListener settingsListener = new EventListener() {
		public void onEvent(Event event) {
			models.getLocation().weather.forecast.getAutoUpdater().setIgnoreTransientLocations(!AppSettings.isTransientLocationsAllowed());
			try {
				updateNotification();
			}
			catch (UnexpectedException e) {
				Debug.error(e);
			}
		}
	};
	private EventListener momentListener = new EventListener() {
		public void onEvent(Event e) {
			MomentModelDelta delta = (MomentModelDelta) ((ObjectEvent) e).data;
			// Only changes to everything, weather, day or location rebuild the notification; other
			// deltas are ignored. The moment model's time zone is copied onto the holder's own
			// moment before it is applied.
			if (delta.all || delta.weather ||  delta.day || delta.location != null) {
				Moment moment = models.getMoment();
				moment.setTimeZone(models.getMomentModel().moment.getTimeZone());
				moment.apply();
				try {
					updateNotification();
				}
				catch (UnexpectedException ex) {
					Debug.error(ex);
				}
			}
		}
	};

	/**
	 * Each timer tick clears the selected forecast item and sets the moment back to live, dropping
	 * a chosen day or time.
	 */
	private final EventListener clockListener = new EventListener() {
		@Override
		public void onEvent (Event e) {
			selectedItemId = 0;
			Moment moment = models.getMoment();
			moment.setLive();
			moment.apply();
			try {
				updateNotification();
			}
			catch (UnexpectedException ex) {
				Debug.error(ex);
			}
		}
	};
	private boolean started = false;

	/**
	 * Set from the "extra_item_id" extra in handleIntent, reset to 0 on each timer tick, and
	 * passed to the view.
	 */
	private int selectedItemId = 0;

	public OngoingNotificationController(OngoingNotificationService service) {
		this.service = service;
	}

	public void start() {
		// Calling start() a second time without stop() throws.
		if (models != null) throw new RuntimeException("OngoingNotificationController already started");
		models = new ModelHolder();
		Context context = RsSystem.getInstance().getContext();
		Location location = models.getLocation();
		LocationWeather locationWeather = location.weather;
		CurrentWeather currentWeather = locationWeather.current;
		ForecastWeather forecastWeather = locationWeather.forecast;
		MomentModel momentModel = models.getMomentModel();
		this.forecastReceiver = new ForecastItemReceiver();
		// Only apps signed like this one hold the permission, so no other app reaches the receiver.
		context.getApplicationContext().registerReceiver(this.forecastReceiver, new IntentFilter("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED"), "yo.app.permission.FORECAST_ITEM", null);
		momentModel.onChange.add(this.momentListener);
		location.name = "Notification";
		// The notification's location always uses the home id under a fixed name.
		location.setId(Location.ID_HOME);

		// In offline debug mode no auto-update is enabled, and the notification shows whatever the
		// models already hold.
		if (!Debug.offline) {
			WeatherUpdater currentAutoUpdater = currentWeather.getAutoUpdater();
			currentAutoUpdater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
			currentAutoUpdater.background = true;
			currentWeather.setAutoUpdate(true);
			WeatherUpdater forecastAutoUpdater = forecastWeather.getAutoUpdater();
			forecastAutoUpdater.background = true;
			forecastAutoUpdater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
			forecastAutoUpdater.setIgnoreTransientLocations(!AppSettings.isTransientLocationsAllowed());
			forecastWeather.setAutoUpdate(true);
		}

		// If the build fails, startForeground is skipped and the error is logged. The timer and
		// the settings listener are still set up.
		try {
			notification = updateNotification();
			service.startForeground(30, notification);
		}
		catch (UnexpectedException e) {
			Debug.error(e);
		}
		// 1000 * 60 * 5 = 300000 ms, which is five minutes.
		updateTimer = new Timer(1000 * 60 * 5, 1);
		updateTimer.onTick.add(clockListener);
		SettingsHolder.getSettings().onChange.add(settingsListener);
	}

	/**
	 * Dereferences models and updateTimer, so it must only run after start(). Listeners are
	 * removed and auto-updates turned off before the models are disposed.
	 */
	public void stop() {
		Context context = RsSystem.getInstance().getContext();
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(30);
		this.notification = null;
		Location location = models.getLocation();
		LocationWeather locationWeather = location.weather;
		CurrentWeather currentWeather = locationWeather.current;
		ForecastWeather forecastWeather = locationWeather.forecast;
		models.getMomentModel().onChange.remove(momentListener);
		currentWeather.setAutoUpdate(false);
		forecastWeather.setAutoUpdate(false);
		models.dispose();
		models = null;
		context.getApplicationContext().unregisterReceiver(this.forecastReceiver);
		this.forecastReceiver = null;
		SettingsHolder.getSettings().onChange.remove(settingsListener);
		updateTimer.onTick.remove(clockListener);
		updateTimer.stop();
		updateTimer = null;
	}

	private Notification updateNotification() throws UnexpectedException {
		long t = System.currentTimeMillis();
		Context context = RsSystem.getInstance().getContext();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// The setting chooses between high and minimum priority. The value is applied only on API
		// 16 and above.
		int priority = AppSettings.isHighPriority() ? Notification.PRIORITY_HIGH : Notification.PRIORITY_MIN;
		if (Build.VERSION.SDK_INT >= 16) builder.setPriority(priority);
		builder.setCategory(Notification.CATEGORY_STATUS);
		// Below API 21 the notification is always public. From API 21 it is secret unless the
		// setting makes it public.
		builder.setVisibility(AppSettings.isPublicOnLockScreen() || Build.VERSION.SDK_INT < 21 ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET);

		// A new view is built on every update from the current models and the current selection.
		OngoingNotificationView view = new OngoingNotificationView(models);
		view.setTransientLocationsAllowed(AppSettings.isTransientLocationsAllowed());
		view.setSelectedItemId(selectedItemId);
		view.apply(builder);

		Intent openIntent = new Intent(context, MainActivity.class);
		openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent across rebuilds.
		PendingIntent pi = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pi);
		builder.setAutoCancel(false);
		builder.setOnlyAlertOnce(false);
		builder.setOngoing(true);
		// On API 26 and above, a low-importance channel is created once per controller and then
		// reused.
		if (Build.VERSION.SDK_INT >= 26) {
			if (channel == null) {
				String channelId = "prima";
				String channelName = RsLocale.get("Weather");
				String channelDescription = RsLocale.get("Watch weather with pleasure");
				channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
				channel.setDescription(channelDescription);
				notificationManager.createNotificationChannel(channel);
			}
			builder.setChannelId(channel.getId());
		}
		Notification notification;
		// A NullPointerException from build() becomes UnexpectedException. Every caller logs it
		// and leaves the last posted notification in place.
		try {
			notification = builder.build();
		} catch (NullPointerException e) {
			throw new UnexpectedException();
		}
		// On MIUI, reflection reads the hidden extraNotification field and calls
		// setCustomizedIcon(true) on it. Any failure is swallowed.
		applyMiuiIcon(notification);

		if (Debug.verbose)
		{
			Debug.log("OngoingNotificationController", "updateNotification: finished in %d ms", System.currentTimeMillis() - t);
			t = System.currentTimeMillis();
		}
		// Id 30 matches startForeground and cancel(30), so each update replaces the foreground
		// notification in place.
		notificationManager.notify(30, notification);
		if (Debug.verbose) Debug.log("OngoingNotificationController", "notificationManager.notify() finished in %d ms", System.currentTimeMillis() - t);
		return notification;
	}

	private void applyMiuiIcon(Notification notification) {
		if(DeviceInfo.isMiui)
			try{
				Field extraNotificationField=notification.getClass().getDeclaredField("extraNotification");
				Object extraNotification=extraNotificationField.get(notification);
				Method setCustomizedIcon=Class.forName("android.app.MiuiNotification").getMethod("setCustomizedIcon",boolean.class);
				setCustomizedIcon.invoke(extraNotification, true);
			}catch (Exception ignore) {
				//По идее на других прошивках это вызвать не получится.
			}
	}

	/**
	 * The date takes precedence, then the time; with neither, the moment returns to live. A date
	 * changes the moment only if it differs from the shown day or the day part isn't "day".
	 * Intents without a locationId are ignored.
	 */
	private void handleIntent(Intent intent) {
		long t = System.currentTimeMillis();
		Bundle bundle = intent.getExtras();
		String locationId = bundle.getString("locationId");
		if (locationId == null) return;
		String dayStr = bundle.getString("date");
		Date day = TimeUtil.parseDate(dayStr);
		String timeStr = bundle.getString("time");
		Date time = TimeUtil.parseTime(timeStr);

		boolean changed = false;
		Moment moment = models.getMoment();
		if (day != null) {
			// For example, the same day shown in its evening part still counts as changed, because
			// the day part is not "day".
			if (TimeUtil.compareDays(moment.getLocalTime(), day) != 0 || !"day".equals(moment.getDayPart())) {
				changed = true;
				moment.setLocalDay(day);
			}
		}
		else
		if (time != null) {
			if (moment.getLocalTimeMs() != time.getTime()) {
				changed = true;
				moment.setLocalTime(time);
			}
		}
		else if (!moment.isLive()) {
			changed = true;
			moment.setLive();
		}

		// An intent without the item id stops here, before apply, timer handling and the
		// notification update.
		if (!intent.hasExtra("extra_item_id")) {
			Debug.log("OngoingNotificationController", "onIntent: selected item id missing");
			return;
		}
		selectedItemId = intent.getExtras().getInt("extra_item_id");

		moment.apply();

		if (Debug.verbose)
		{
			Debug.log("OngoingNotificationController", "onIntent: finished in %d ms", System.currentTimeMillis() - t);
		}

		// A non-live moment restarts the five-minute timer, so five minutes after the last
		// selection clockListener returns to live. A live moment stops the timer.
		boolean present = !moment.isLive();
		if (present) {
			updateTimer.reset();
			updateTimer.start();
		}
		else {
			if (updateTimer.isRunning()) {
				updateTimer.stop();
			}
		}

		// Tapping an item whose moment already matches opens the app at that day and time instead
		// of rebuilding.
		if (!changed) {
			openActivity(dayStr, timeStr);
			return;
		}

		try {
			updateNotification();
		}
		catch (UnexpectedException e) {
			Debug.error(e);
		}
	}

	private void openActivity(String day, String time) {
		Context context = RsSystem.getInstance().getContext();
		Intent intent = createOpenIntent(context, models.getLocation().getId(), day, time);
		context.startActivity(intent);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a non-activity
	 * context. The extra keys are the same ones handleIntent reads.
	 */
	public static Intent createOpenIntent(Context context, String locationId, String day, String time) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(MainActivity.ACTION_OPEN);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("locationId", locationId);
		intent.putExtra("date", day);
		intent.putExtra("time", time);
		return intent;
	}

	/**
	 * Registered with a null handler, so onReceive runs on the main thread.
	 */
	private class ForecastItemReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("onReceive: intent=%s", intent);
			OngoingNotificationController.this.handleIntent(intent);
		}
	}

	/**
	 * Signals that building the notification failed.
	 */
	private class UnexpectedException extends Exception {
	}

	/**
	 * Formats the message itself and passes one string, unlike the landscape controller's log.
	 */
	private void log(String format, Object... args) {
		Debug.log("OngoingNotificationController::" + String.format(format, args));
	}
}
