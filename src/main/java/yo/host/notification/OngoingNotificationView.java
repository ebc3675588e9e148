/*
 * Rebuilds the whole notification on each apply() call from the ModelHolder's location. It reads
 * the location's info, current weather and forecast, fills a fresh RemoteViews layout, and sets
 * the icon, title, text and custom view on the caller's builder. The selected item id and the
 * transient flag are set beforehand by the caller and take effect on the next apply().
 */
package yo.host.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.List;

import rs.lib.RsSystem;
import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;

/**
 * The look of the ongoing notification: the location's name, its current temperature and
 * description, and up to four forecast items. Tapping an item broadcasts
 * ACTION_FORECAST_ITEM_SELECTED with the location, the item's date or time, and its id (from 1);
 * the selected item is marked. A transient location shows no forecast unless that is allowed.
 */
public class OngoingNotificationView {
	public static final String ACTION_FORECAST_ITEM_SELECTED = "yo.host.notification.ACTION_FORECAST_ITEM_SELECTED";
	private static final int MAX_ITEMS = 4;

	private final ModelHolder myModels;
	private boolean myTransientLocationsAllowed = true;
	/**
	 * 0 marks no item, because item ids start at 1.
	 */
	private int mySelectedItemId = 0;

	public OngoingNotificationView(ModelHolder models) {
		myModels = models;
	}

	public void setTransientLocationsAllowed(boolean value) {
		myTransientLocationsAllowed = value;
	}

	public void setSelectedItemId(int id) {
		mySelectedItemId = id;
	}

	public void apply(NotificationCompat.Builder builder) {
		Context context = RsSystem.getInstance().getContext();
		Location location = myModels.getLocation();
		LocationInfo info = location.getInfo();
		CurrentWeather current = location.weather.current;
		// An id that resolves to no known info shows an empty name.
		String name = info == null ? "" : info.getName();
		String temperature = formatTemperature(current.temperature);
		String description = current.description == null ? "" : current.description;

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ongoing_notification);
		views.setTextViewText(R.id.name, name);
		views.setTextViewText(R.id.temperature, temperature);
		views.setTextViewText(R.id.description, description);
		views.removeAllViews(R.id.forecast);
		LocationManager manager = location.getManager();
		// A location counts as transient when the manager does not have its resolved id.
		boolean isTransient = !manager.have(manager.resolveId(location.getId()));
		List<ForecastWeather.Item> items = location.weather.forecast.items;
		// The flag test does not change inside the loop. A transient location with transient
		// locations disallowed gets an empty forecast row. Otherwise at most the first four items
		// show; for example, 7 items give ids 1 to 4.
		for (int i = 0; i < items.size() && i < MAX_ITEMS && (myTransientLocationsAllowed || !isTransient); i++) {
			ForecastWeather.Item item = items.get(i);
			int id = i + 1;
			RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.ongoing_notification_item);
			// Daily items show their date and hourly items their time, above the rounded
			// temperature.
			itemView.setTextViewText(R.id.item, (item.date != null ? item.date : item.time) + "\n" + formatTemperature(item.temperature));
			// Only the selected item gets the tinted background; 0 leaves the others transparent.
			itemView.setInt(R.id.item, "setBackgroundColor", id == mySelectedItemId ? 0x6640C4FF : 0);
			Intent intent = new Intent(ACTION_FORECAST_ITEM_SELECTED).setPackage(context.getPackageName());
			intent.putExtra("locationId", location.getId());
			if (item.date != null) intent.putExtra("date", item.date);
			else intent.putExtra("time", item.time);
			intent.putExtra("extra_item_id", id);
			// The request code is the item id, so each item gets its own PendingIntent. Intents
			// that differ only in extras count as equal, so with one shared code
			// FLAG_UPDATE_CURRENT would give every item the last item's extras.
			itemView.setOnClickPendingIntent(R.id.item, PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			views.addView(R.id.forecast, itemView);
		}

		builder.setSmallIcon(R.drawable.ic_weather);
		builder.setContentTitle(name + " " + temperature);
		builder.setContentText(description);
		builder.setCustomContentView(views);
	}

	private static String formatTemperature(float temperature) {
		// NaN, meaning weather not loaded, gives an empty string. Any other value rounds to the
		// nearest whole degree; for example, 21.5 becomes 22°.
		return Float.isNaN(temperature) ? "" : Math.round(temperature) + "°";
	}
}
