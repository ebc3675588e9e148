/*
 * Builds one list of landscape entries from two sources: the thumbnail file names in the assets
 * and the landscapes in LandscapeInfoCollection. It shows that list in a three-column grid and
 * also binds a LandscapeCardController. A grid tap and a card selection both go through select(),
 * which writes the id into the selected location's LocationInfo and finishes. The card controller
 * follows the activity's pause, resume and destroy.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.IOException;
import java.util.ArrayList;

import rs.lib.Debug;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;

/**
 * Chooses the landscape of the selected location: a card of the location's landscapes on the
 * server, and a grid of the built-in landscapes (those whose thumbnails ship in the assets) and
 * the landscapes the app knows. Choosing one sets it and closes the screen.
 */
public class LandscapeOrganizerActivity extends Activity {
	private static final String BUILT_IN_THUMBS = "landscape/thumb";
	private static final int COLUMNS = 3;

	public static class LandscapeEntry {
		public final String landscapeId;
		public final String name;

		public LandscapeEntry(String landscapeId, String name) {
			this.landscapeId = landscapeId;
			this.name = name;
		}

		/**
		 * A built-in landscape has a plain id, not a url.
		 */
		public boolean isBuiltIn() {
			return !landscapeId.contains(":");
		}
	}

	private LandscapeCardController myCardController;
	private LocationInfo myLocationInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landscape_organizer);
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		// Resolves the selected id, which may be symbolic, to a real one. The rest of onCreate and
		// select() assume this info is found.
		myLocationInfo = LocationInfoCollection.geti().get(locationManager.resolveId(locationManager.getSelectedId()));

		final ArrayList<LandscapeEntry> entries = new ArrayList<LandscapeEntry>();
		try {
			for (String thumb : getAssets().list(BUILT_IN_THUMBS)) {
				// Turns a thumbnail file name into its id; for example, landscape_thumb_valley.jpg
				// gives valley. That id is also used as the display name.
				String id = thumb.replace("landscape_thumb_", "").replace(".jpg", "");
				entries.add(new LandscapeEntry(id, id));
			}
		} catch (IOException e) {
			Debug.error(e);
		}
		for (LandscapeInfo info : LandscapeInfoCollection.geti().getAll()) {
			String name = info.getManifest() == null ? null : info.getManifest().getName();
			// Without a manifest name, the last path segment of the id becomes the name; for
			// example, an id ending in /landscapes/valley shows as valley.
			entries.add(new LandscapeEntry(info.getId(), name == null ? Uri.parse(info.getId()).getLastPathSegment() : name));
		}
		int width = getResources().getDisplayMetrics().widthPixels;
		LandscapeGridAdapter adapter = new LandscapeGridAdapter(this, entries);
		// Each column gets a third of the screen width; for example, 1080 px gives 360 px.
		adapter.setColumnWidth(width / COLUMNS);
		for (int i = 0; i < entries.size(); i++) {
			// There is no break, so if several entries share the id the last one is marked. If
			// none matches, nothing is marked.
			if (entries.get(i).landscapeId.equals(myLocationInfo.getLandscapeId())) adapter.setSelectedPosition(i);
		}
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setNumColumns(COLUMNS);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(entries.get(position).landscapeId);
			}
		});

		myCardController = new LandscapeCardController();
		// The card is two fifths of the screen width and 1/1.41 of that tall; for example, 1080 px
		// gives a 432 by 306 card.
		int cardWidth = width * 2 / 5;
		myCardController.setCardSize(cardWidth, Math.round(cardWidth / 1.41f));
		myCardController.setSelectedUrl(myLocationInfo.getLandscapeId());
		myCardController.setSelectionListener(new LandscapeCardController.SelectionListener() {
			@Override
			public void onSelected(String url, String name, boolean interstitialShown) {
				// a watched ad unlocks the landscape for good
				if (interstitialShown) new LocalLandscapeInfo(url).setUnlocked(true);
				select(url);
			}
		});
		myCardController.setInstallListener(new LandscapeCardController.InstallListener() {
			@Override
			public void onInstall() {
				// Opens the store page for this app's own package.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			}
		});
		myCardController.bind(this);
	}

	private void select(String landscapeId) {
		// Only the in-memory LocationInfo changes here; this class does not save it.
		myLocationInfo.setLandscapeId(landscapeId);
		finish();
	}

	@Override
	protected void onPause() {
		myCardController.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		myCardController.resume();
	}

	@Override
	protected void onDestroy() {
		myCardController.release();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// While an ad is pending, the first Back only cancels it and the screen stays open.
		if (myCardController.cancelPendingAd()) return;
		super.onBackPressed();
	}
}
