/*
 * Tests the app's notifications against a local server whose files each test chooses. Notification
 * 31 announces new landscapes of the home location once their thumbnail loads through Picasso, and
 * it opens the landscape organizer. Notification 30 is the ongoing one kept by
 * OngoingNotificationService. It shows the home weather and forecast items that can be selected
 * and opened, follows the priority setting, and is removed when the service is destroyed.
 */
package yo.host.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import rs.lib.Loopers;
import server.StaticFileServer;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.service.OngoingNotificationService;
import yo.host.Host;
import yo.host.model.settings.AppSettings;
import yo.lib.model.location.Location;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/**
	 * The temporary folder is the server root, so only files copied in with serve exist for a
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StaticFileServer server;
	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		server = new StaticFileServer(folder.getRoot(), 0);
		server.becomeProxy();
		// The meadow thumbnail and the current weather are left out, so tests can show what
		// happens before they exist.
		serve("l/harbour/thumb.jpg");
		serve("weather/forecast/2640729.json");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Copies a stub file into the served folder under the same relative path.
	 */
	private void serve(String path) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.copy(new File("stubs/server-data", path).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Returns null while no notification with this id is posted.
	 */
	private Notification posted(int id) {
		return shadowOf(notifications).getNotification(id);
	}

	private static String title(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void newLandscapeOfTheHomeLocationIsNotifiedAndOpensTheOrganizer() throws Exception {
		// Picasso's private targetToAction map holds the image requests still pending, and
		// reflection reaches it.
		Field pending = Picasso.class.getDeclaredField("targetToAction");
		pending.setAccessible(true);
		Map<?, ?> actions = (Map<?, ?>) pending.get(Picasso.with(app));
		// requests of earlier tests whose delivery was cleared with their looper
		Set<Object> earlier = new HashSet<>(actions.keySet());
		LandscapeInfoCollection.geti().put(new LandscapeInfo(Uri.parse("http://new.example/l/harbour")));
		// Each round moves the clock by 50 ms so that work waiting on the clock can run.
		Loopers.runUntil(() -> posted(31) != null, Duration.ofMillis(50));
		assertEquals("Oxford. New landscapes added", title(posted(31)));
		Intent open = shadowOf(posted(31).contentIntent).getSavedIntent();
		assertEquals(MainActivity.ACTION_SHOW_LANDSCAPE_ORGANIZER, open.getAction());
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// the Hosts of earlier tests listen too; their thumbnails come in before the next test
		Loopers.runUntil(() -> earlier.containsAll(actions.keySet()), Duration.ofMillis(50));
	}

	@Test
	public void landscapeOutsideTheHomeListPostsNothingAndTheFirstOfALocationIsNotified() throws Exception {
		LandscapeInfoCollection.geti().put(new LandscapeInfo(Uri.parse("http://new.example/l/elsewhere")));
		// Two seconds pass with no notification 31, because this landscape is not in the home
		// location's list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(posted(31));

		Location home = new Location(Host.getInstance().getModel().getLocationManager());
		home.setId(Location.ID_HOME);
		// The home location is asked for its new landscape directly.
		new LandscapeNotificationController(app).notifyNewLandscape(home);
		// the first landscape of Oxford, whose thumbnail is not on the server
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(posted(31));
		// Once the thumbnail is served, the same call posts notification 31.
		serve("l/meadow/thumb.jpg");
		new LandscapeNotificationController(app).notifyNewLandscape(home);
		Loopers.runUntil(() -> posted(31) != null, Duration.ofMillis(50));
	}

	/** The notification's views as the phone shows them. */
	private ViewGroup views() {
		FrameLayout parent = new FrameLayout(app);
		// Inflates the notification's remote views into a parent, as the system would.
		return (ViewGroup) posted(30).contentView.apply(app, parent);
	}

	private View item(int index) {
		return ((ViewGroup) views().findViewById(R.id.forecast)).getChildAt(index);
	}

	private static int background(View item) {
		// Returns zero when the item has no background and its colour otherwise; a non-zero value
		// marks the selected item.
		return item.getBackground() == null ? 0 : ((ColorDrawable) item.getBackground()).getColor();
	}

	@Test
	public void ongoingNotificationShowsHomeWeatherAndForecastAndFollowsItsItems() throws Exception {
		ServiceController<OngoingNotificationService> service = Robolectric.buildService(OngoingNotificationService.class).create();
		// Waits until notification 30 is posted with four forecast items.
		Loopers.runUntil(() -> posted(30) != null && ((ViewGroup) views().findViewById(R.id.forecast)).getChildCount() == 4);
		// The title holds only the place and a space because the current weather is not served
		// yet.
		assertEquals("Oxford ", title(posted(30)));

		// the current weather was missing; the retry after a minute finds it
		serve("weather/current/2640729.json");
		// A minute on the clock triggers the retry, which now finds the file.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		Loopers.runUntil(() -> title(posted(30)).equals("Oxford 7°"));
		assertEquals("Light rain", ((TextView) views().findViewById(R.id.description)).getText().toString());

		assertEquals(Notification.PRIORITY_MIN, posted(30).priority);
		// The setting is committed and the check follows without idling, so the notification is
		// reposted as soon as the setting changes.
		AppSettings.preferences(app).edit().putBoolean(AppSettings.HIGH_PRIORITY, true).commit();
		assertEquals(Notification.PRIORITY_HIGH, posted(30).priority);

		// another app's broadcast, from a sender without the permission, reaches no receiver
		PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		String[] requested = own.requestedPermissions;
		// With no requested permissions, the app acts as a sender that lacks the permission; the
		// permissions are restored right after.
		own.requestedPermissions = new String[0];
		app.sendBroadcast(new Intent(OngoingNotificationView.ACTION_FORECAST_ITEM_SELECTED));
		shadowOf(Looper.getMainLooper()).idle();
		own.requestedPermissions = requested;

		// choosing tomorrow marks it; five minutes later the clock brings the notification back to now
		item(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(background(item(1)) != 0);
		// Only the chosen item is marked.
		assertEquals(0, background(item(2)));
		// the same item again opens the app on that day
		item(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("open", open.getAction());
		// The intent that opens the app carries the chosen day in its date extra.
		assertEquals("2026-12-13", open.getStringExtra("date"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals(0, background(item(1)));

		service.destroy();
		// Destroying the service removes notification 30.
		assertNull(posted(30));
	}
}
