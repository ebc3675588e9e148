/*
 * Keeps the stage showing the landscape of the selected location. An intent may change the
 * selection, and onResume() reads it again and swaps the landscape only when its id has changed.
 * The old landscape is disposed before a new one is set up, and the last one is disposed with the
 * activity.
 */
package yo.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.app.service.OngoingNotificationService;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.photo.PhotoLandscape;

/**
 * The main screen: the selected location's landscape on the stage, with the location's name and
 * the landscape's. It starts the ongoing weather notification. It opens a location for the intent "open" and the landscape organizer for
 * ACTION_SHOW_LANDSCAPE_ORGANIZER.
 */
public class MainActivity extends Activity {
	public static final String ACTION_OPEN = "open";
	public static final String ACTION_SHOW_LANDSCAPE_ORGANIZER = "yo.app.activity.ACTION_SHOW_LANDSCAPE_ORGANIZER";

	private final YoStage myStage = new YoStage();
	private PhotoLandscape myLandscape;
	private String myLandscapeId;
	private TextView myTitleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myTitleView = new TextView(this);
		setContentView(myTitleView);
		// Runs on every creation; starting a service that is already running gives it another
		// start command, not a second copy.
		startService(new Intent(this, OngoingNotificationService.class));
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() current, since the same activity instance is reused.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showSelectedLandscape();
	}

	@Override
	protected void onDestroy() {
		if (myLandscape != null) myLandscape.dispose();
		super.onDestroy();
	}

	private void handleIntent(Intent intent) {
		if (ACTION_OPEN.equals(intent.getAction())) {
			String locationId = intent.getStringExtra("locationId");
			if (locationId != null) {
				LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
				locationManager.setSelectedId(locationId);
				// The new selection takes effect only after apply(); the onResume() that follows
				// then shows its landscape.
				locationManager.apply();
			}
		} else if (ACTION_SHOW_LANDSCAPE_ORGANIZER.equals(intent.getAction())) {
			startActivity(new Intent(this, LandscapeOrganizerActivity.class));
		}
	}

	/**
	 * Shows the landscape of a file, content or http id; another kind of id shows none.
	 */
	private void showSelectedLandscape() {
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		final LocationInfo info = LocationInfoCollection.geti().get(locationManager.resolveId(locationManager.getSelectedId()));
		String landscapeId = info == null ? null : info.getLandscapeId();
		// An unknown id gives a null info, which empties the title and leaves the landscape as it
		// is.
		myTitleView.setText(info == null ? "" : info.getName());
		// The same id as the one shown keeps the running landscape, and so does a location without
		// a landscape id.
		if (landscapeId == null || landscapeId.equals(myLandscapeId)) return;
		if (myLandscape != null) {
			myLandscape.dispose();
			myLandscape = null;
		}
		// The id is recorded before the scheme check, so an unsupported id is not tried again on
		// each resume, even though the old landscape is already gone.
		myLandscapeId = landscapeId;
		String scheme = Uri.parse(landscapeId).getScheme();
		// An id without a scheme gives null here and shows no landscape.
		if (!"file".equals(scheme) && !"content".equals(scheme) && !"http".equals(scheme) && !"https".equals(scheme)) return;
		final PhotoLandscape landscape = new PhotoLandscape(Uri.parse(landscapeId));
		myLandscape = landscape;
		landscape.onInit.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// Removes itself so the title is set only once, on the first init.
				landscape.onInit.remove(this);
				// info cannot be null here, because a null info returned earlier with no landscape
				// id.
				myTitleView.setText(info.getName() + ", " + landscape);
			}
		});
		// The init listener is added before cleanInit(), so it is already in place whenever init
		// completes.
		landscape.cleanInit(myStage);
		landscape.preload();
		landscape.attach();
		landscape.start();
	}
}
