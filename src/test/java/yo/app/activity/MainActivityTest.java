/*
 * Starts MainActivity under Robolectric against a local static file server that serves
 * stubs/server-data. One test checks that a plain start shows the home location's landscape title,
 * resolves the home id and starts the ongoing notification service. The other checks that an open
 * intent selects its location and saves the choice to locations.json, and that the organizer
 * action opens the landscape organizer.
 */
package yo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rs.lib.Loopers;
import server.StaticFileServer;
import yo.app.service.OngoingNotificationService;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeOrganizerActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private StaticFileServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server, which tearDown stops.
		server = new StaticFileServer(new File("stubs/server-data"), 0);
		server.becomeProxy();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void appStartsOnTheSavedLocationsAndShowsTheSelectedLandscape() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The first child of the content view is the title text.
		TextView title = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// the landscape of the home location comes from the server
		Loopers.runUntil(() -> title.getText().toString().equals("Oxford, Meadow"));
		assertEquals("2640729", Host.getInstance().getModel().getLocationManager().resolveHomeId());
		// The activity starts the ongoing notification service when it launches.
		assertEquals(OngoingNotificationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void openIntentSelectsTheLocationAndTheChoiceIsSaved() throws Exception {
		Intent open = new Intent("open").putExtra("locationId", "2643743").putExtra("date", "2026-12-12");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
		MainActivity activity = controller.get();
		// The locations file is written asynchronously, so the test waits until it exists before
		// reading it.
		Loopers.runUntil(() -> new File(activity.getFilesDir(), "locations.json").exists());
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), "locations.json").toPath())));
		assertEquals("2643743", saved.getString("selectedId"));
		// The opened location is selected, and the saved list holds two locations.
		assertEquals(2, saved.getJSONArray("locationInfo").length());

		// The action reaches the running activity through newIntent rather than a new launch.
		controller.newIntent(new Intent(MainActivity.ACTION_SHOW_LANDSCAPE_ORGANIZER));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LandscapeOrganizerActivity.class.getName(), started.getComponent().getClassName());
	}
}
