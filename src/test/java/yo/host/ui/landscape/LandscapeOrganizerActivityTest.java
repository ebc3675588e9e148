/*
 * Drives the landscape organizer activity under Robolectric, with a local file server that
 * receives the app's plain http requests through the proxy settings. The tests cover card badges
 * and locking, unlocking a card by watching an ad, selecting a card with the full version, the
 * thumbnail release timer and choosing from the grid. Each test opens the activity through open(),
 * which waits until the first three cards show Picasso drawables, so the assertions see loaded
 * cards. setUp sets the landscape of the location held in oxford to meadow. Tests then read that
 * id back to tell whether a click applied a choice.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import javax.imageio.ImageIO;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import rs.lib.Loopers;
import rs.lib.util.Timer;
import server.StaticFileServer;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.skyeraser.core.FileStorage;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;

@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerActivityTest {
	/**
	 * Landscape ids are URLs under this prefix; the file server ignores the host and answers them
	 * from stubs/server-data by path.
	 */
	private static final String SERVER = "http://landscape.skyapp.example/l/";
	private StaticFileServer server;
	private LocationInfo oxford;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port, and becomeProxy points http.proxyHost and http.proxyPort at
		// it.
		server = new StaticFileServer(new File("stubs/server-data"), 0);
		server.becomeProxy();
		// Each test starts from meadow as the selection, so a later change of this id shows that a
		// click applied a landscape.
		oxford = LocationInfoCollection.geti().get("2640729");
		oxford.setLandscapeId(SERVER + "meadow");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Counts a picture as loaded only when its drawable's simple class name is PicassoDrawable, so
	 * an empty view or any other drawable gives false.
	 */
	private static boolean loaded(View item) {
		ImageView picture = (ImageView) item.findViewById(R.id.picture);
		return picture.getDrawable() != null && picture.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
	}

	/**
	 * Returns false at once if the group has fewer than count children; otherwise every child must
	 * be loaded, including any beyond count.
	 */
	private static boolean allLoaded(ViewGroup list, int count) {
		if (list.getChildCount() < count) return false;
		for (int i = 0; i < list.getChildCount(); i++) if (!loaded(list.getChildAt(i))) return false;
		return true;
	}

	private static ActivityController<LandscapeOrganizerActivity> open() {
		// setup() takes the activity through create, start and resume before the cards are read.
		ActivityController<LandscapeOrganizerActivity> controller = Robolectric.buildActivity(LandscapeOrganizerActivity.class).setup();
		RecyclerView cards = (RecyclerView) controller.get().findViewById(R.id.photo_landscapes);
		// Waits until at least three cards have loaded thumbnails, so card() lookups in the tests
		// find bound, loaded views.
		Loopers.runUntil(() -> allLoaded(cards, 3), Duration.ofMillis(50));
		return controller;
	}

	private static View card(LandscapeOrganizerActivity activity, int index) {
		// The index is a child position in the RecyclerView's current layout, not an adapter
		// position.
		return ((RecyclerView) activity.findViewById(R.id.photo_landscapes)).getChildAt(index);
	}

	private static int visibility(View card, int id) {
		return card.findViewById(id).getVisibility();
	}

	@Test
	public void cardShowsServerLandscapesAndAWatchedAdUnlocksAndSelects() throws Exception {
		// Card 0 is the selected meadow, card 1 is the locked harbour and card 2 is hills, which
		// is marked new here so its badge shows.
		new LocalLandscapeInfo(SERVER + "hills").setNew(true);
		LandscapeOrganizerActivity activity = open().get();
		assertTrue(card(activity, 0).findViewById(R.id.selector).isActivated());
		assertEquals(View.GONE, visibility(card(activity, 0), R.id.iv_locked));
		assertEquals(View.VISIBLE, visibility(card(activity, 1), R.id.iv_locked));
		assertEquals(View.GONE, visibility(card(activity, 1), R.id.iv_new));
		assertEquals(View.VISIBLE, visibility(card(activity, 2), R.id.iv_new));

		// a card bound again before its thumbnail came still ends the loading
		Field field = LandscapeOrganizerActivity.class.getDeclaredField("myCardController");
		// The controller is private, so reflection is used to install a listener that counts load
		// ends.
		field.setAccessible(true);
		// A one-element array lets the anonymous listener change the count.
		int[] ends = {0};
		((LandscapeCardController) field.get(activity)).setLoadingListener(new LandscapeCardController.LoadingListener() {
			public void onLoadEnd() {
				ends[0]++;
			}

			public void onLoadStart() {
			}
		});
		// Dropping meadow's thumbnail from Picasso's cache makes the next bind load it again
		// instead of showing it at once.
		Picasso.with(activity).invalidate(SERVER + "meadow/thumb.jpg");
		RecyclerView cards = (RecyclerView) activity.findViewById(R.id.photo_landscapes);
		RecyclerView.ViewHolder holder = cards.findViewHolderForAdapterPosition(0);
		cards.getAdapter().bindViewHolder(holder, 0);
		cards.getAdapter().bindViewHolder(holder, 0);
		Loopers.runUntil(() -> loaded(holder.itemView), Duration.ofMillis(50));
		// Two binds end up with one end counted after the thumbnail arrives.
		assertEquals(1, ends[0]);

		// A click on a locked card opens a dialog instead of selecting the card.
		card(activity, 1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Watching the ad starts a countdown shown as text in progress_view.
		dialog.findViewById(R.id.watch_interstitial).performClick();
		View progress = activity.findViewById(R.id.progress_view);
		assertEquals("10 ...", ((android.widget.TextView) progress).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After one second the text goes from "10 ..." to "9 ...", so the count falls by one each
		// second.
		assertEquals("9 ...", ((android.widget.TextView) progress).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Three seconds in, well before the count reaches zero, the progress is hidden, harbour is
		// applied and unlocked, and the activity finishes.
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(SERVER + "harbour", oxford.getLandscapeId());
		assertTrue(activity.isFinishing());
		assertTrue(new LocalLandscapeInfo(SERVER + "harbour").isUnlocked());
	}

	@Test
	public void backPressCancelsTheAdAndGetFullVersionCallsTheInstall() {
		ActivityController<LandscapeOrganizerActivity> controller = open();
		LandscapeOrganizerActivity activity = controller.get();
		// Without the full version, hills on card 2 is locked, so the click opens the ad dialog.
		card(activity, 2).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.findViewById(R.id.watch_interstitial).performClick();
		// Going back during the ad cancels it but does not finish the activity.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// Five seconds is longer than the three that completed the ad in the first test, yet the
		// selection is still meadow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(SERVER + "meadow", oxford.getLandscapeId());

		// The dialog is still usable after the cancel: its install button starts an ACTION_VIEW
		// intent and closes the dialog.
		dialog.findViewById(R.id.install_full_version).performClick();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void fullVersionUnlocksAllAndAFreeItemIsSelectedAtOnce() {
		// Full version is set before open, so the cards are bound without their lock badges.
		Host.getInstance().getModel().getLicenseModel().setFullVersion(true);
		LandscapeOrganizerActivity activity = open().get();
		assertEquals(View.GONE, visibility(card(activity, 1), R.id.iv_locked));
		card(activity, 2).performClick();
		// No dialog opens, and the click applies hills at once.
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertEquals(SERVER + "hills", oxford.getLandscapeId());
	}

	@Test
	public void releaseKeepsThumbnailsTenMinutesUnlessTheCardIsBoundAgain() throws Exception {
		// disposeTimer is static, so it is read with field.get(null).
		Field field = LandscapeCardController.class.getDeclaredField("disposeTimer");
		field.setAccessible(true);
		// Taking the activity through pause, stop and destroy releases the cards, which leaves a
		// running timer in the field.
		open().pause().stop().destroy();
		// The timer is kept here because reopening clears the field.
		Timer timer = (Timer) field.get(null);
		assertTrue(timer.isRunning());
		// Binding the cards again clears the field and stops the old timer, so the thumbnails are
		// not disposed.
		open();
		assertNull(field.get(null));
		assertFalse(timer.isRunning());
	}

	@Test
	public void gridShowsBuiltInLocalAndRemoteThumbnailsAndSetsTheChoice() throws Exception {
		// Gives the local landscape named mine a small thumbnail file in the app's thumbnail
		// directory, so its cell has a picture to load.
		File thumb = new File(new FileStorage(RuntimeEnvironment.getApplication()).getDirPath(FileStorage.DIR_LANDSCAPE_THUMBNAILS), "mine.thumb_new");
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", thumb);
		// Registers one local file landscape and one remote landscape next to the built-in ones.
		LandscapeInfoCollection.geti().put(new LandscapeInfo(Uri.parse("file:///sdcard/landscapes/mine")));
		LandscapeInfoCollection.geti().put(new LandscapeInfo(Uri.parse(SERVER + "hills")));
		// With hills chosen, its cell is the only one of the three whose selector is activated.
		oxford.setLandscapeId(SERVER + "hills");
		LandscapeOrganizerActivity activity = open().get();
		GridView grid = (GridView) activity.findViewById(R.id.grid);
		// the views of the built-in, the local and the remote landscape, as the grid binds them
		LinearLayout cells = new LinearLayout(activity);
		// Attaching the container to the activity's content gives the detached cells a parent in
		// the window.
		activity.addContentView(cells, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			String id = ((LandscapeOrganizerActivity.LandscapeEntry) grid.getAdapter().getItem(i)).landscapeId;
			// Keeps position 0 and the cells for mine and hills, in adapter order; the assertions
			// below take child 1 as mine and child 2 as hills.
			if (i == 0 || id.endsWith("/mine") || id.equals(SERVER + "hills")) cells.addView(grid.getAdapter().getView(i, null, grid));
		}
		Loopers.runUntil(() -> allLoaded(cells, 3), Duration.ofMillis(50));
		assertTrue(((LandscapeOrganizerActivity.LandscapeEntry) grid.getAdapter().getItem(0)).isBuiltIn());
		assertFalse(cells.getChildAt(1).findViewById(R.id.selector).isActivated());
		assertTrue(cells.getChildAt(2).findViewById(R.id.selector).isActivated());
		// Clicking the built-in entry stores its bare id, "village", without the server prefix,
		// and finishes the activity.
		grid.performItemClick(cells.getChildAt(0), 0, 0);
		assertEquals("village", oxford.getLandscapeId());
		assertTrue(activity.isFinishing());
	}
}
