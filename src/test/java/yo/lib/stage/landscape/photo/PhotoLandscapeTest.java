/*
 * Builds small landscapes in a temporary folder and loads them as a folder, a zip, a content URI
 * or over http through the file server. The tests check manifest loading, how the photo is shown
 * and faded in, land and sky alpha read from the mask, retrying after a failed http load, and
 * rotation. landscapeFolder writes a manifest, photo, mask and depth map. show() takes a
 * PhotoLandscape through cleanInit, preload, attach and start, in that order. land() waits until
 * the content is installed and returns the land.
 */
package yo.lib.stage.landscape.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Debug;
import rs.lib.Loopers;
import rs.lib.RsSystem;
import rs.lib.bitmap.BitmapManager;
import rs.lib.color.ColorTransform;
import rs.lib.display.DisplayObject;
import rs.lib.task.Task;
import server.StaticFileServer;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeManifestLoadTask;

@RunWith(RobolectricTestRunner.class)
public class PhotoLandscapeTest {
	/**
	 * %d is the rotation in degrees and %s adds more fields, for example ", depth: {}".
	 * horizonLevel 3 matches the mask's sky rows 0 to 2.
	 */
	private static final String MANIFEST = "{name: 'Hills', width: 8, height: 6, horizonLevel: 3, rotation: %d%s}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StaticFileServer server;

	@Before
	public void setUp() throws Exception {
		RsSystem.init(RuntimeEnvironment.getApplication());
		BitmapManager.init(RuntimeEnvironment.getApplication());
		server = new StaticFileServer(folder.getRoot(), 0);
		server.becomeProxy();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** An 8x6 photo whose mask is clear (sky) in rows 0 to 2 and opaque (land) below. */
	private File landscapeFolder(String path, String manifest) throws Exception {
		File dir = new File(folder.getRoot(), path);
		dir.mkdirs();
		Files.write(new File(dir, "landscape.ywlj").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
		BufferedImage photo = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		BufferedImage mask = new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 8; x++) {
				photo.setRGB(x, y, 0x408020);
				mask.setRGB(x, y, y < 3 ? 0 : 0xffffffff);
			}
		}
		ImageIO.write(photo, "jpg", new File(dir, "photo.jpg"));
		ImageIO.write(mask, "png", new File(dir, "mask.png"));
		// The same mask is written again as the depth map.
		ImageIO.write(mask, "png", new File(dir, "depth_map.png"));
		return dir;
	}

	private File zip(File dir, String... names) throws Exception {
		// The zip sits next to the folder as <name>.zip and holds only the listed names, so a test
		// can leave entries out.
		File zip = new File(dir.getPath() + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(Files.readAllBytes(new File(dir, name).toPath()));
			}
		}
		return zip;
	}

	private static PhotoLandscape show(Uri url) {
		PhotoLandscape landscape = new PhotoLandscape(url);
		landscape.cleanInit(new YoStage());
		landscape.preload();
		landscape.attach();
		landscape.start();
		return landscape;
	}

	private static PhotoLand land(PhotoLandscape landscape) {
		// Waits for content to be installed, then returns the land as a PhotoLand.
		Loopers.runUntil(((PhotoLand) landscape.getLand())::isContentInstalled);
		return (PhotoLand) landscape.getLand();
	}

	private static LandscapeManifestLoadTask loadManifest(Uri url) {
		LandscapeManifestLoadTask task = new LandscapeManifestLoadTask(url);
		task.start();
		Loopers.runUntil(task::isFinished);
		return task;
	}

	@Test
	public void manifestLoadsFromFolderAndZipAndFailsOtherwise() throws Exception {
		File dir = landscapeFolder("hills", String.format(MANIFEST, 0, ""));
		assertEquals("Hills", loadManifest(Uri.fromFile(dir)).getResult().getName());
		// A zip holding only the photo and the manifest still gives horizon level 3.
		assertEquals(3, loadManifest(Uri.fromFile(zip(dir, "photo.jpg", "landscape.ywlj"))).getResult().getHorizonLevel());

		File noManifest = zip(landscapeFolder("bare", "{}"), "photo.jpg");
		// A zip without landscape.ywlj fails with this message; truncated JSON and an http path
		// the server lacks fail too.
		assertEquals("Missing info zip entry", loadManifest(Uri.fromFile(noManifest)).getError().getMessage());
		assertNotNull(loadManifest(Uri.fromFile(landscapeFolder("broken", "{name: "))).getError());
		assertNotNull(loadManifest(Uri.parse("http://landscape.example/l/hills")).getError());

		// Records the thread count, cancels right after start, and waits until the count is back,
		// so the loader thread has ended.
		int running = Debug.threadsRunning;
		LandscapeManifestLoadTask cancelled = new LandscapeManifestLoadTask(Uri.fromFile(dir));
		cancelled.start();
		cancelled.cancel();
		Loopers.runUntil(() -> Debug.threadsRunning == running);
		assertTrue(cancelled.isCancelled());
		// A cancelled load ends without an error.
		assertNull(cancelled.getError());
	}

	@Test
	public void photoLandscapeFromAFolderShowsThePhotoFadingInWithLandAndSky() throws Exception {
		PhotoLandscape landscape = show(Uri.fromFile(landscapeFolder("hills", String.format(MANIFEST, 0, ""))));
		PhotoLand land = land(landscape);
		assertEquals(8, land.getWidth(), 0);
		// Width 8 and sky horizon level 3 come from the manifest.
		assertEquals(3, land.getSkyHorizonLevel(), 0);
		assertEquals("Hills", landscape.toString());

		List<DisplayObject> children = land.getContentContainer().getChildren();
		// The last child is the newest content; its alpha is below 1 at first and reaches 1 after
		// 700 ms, leaving one child.
		float[] transform = children.get(children.size() - 1).requestColorTransform();
		assertTrue(transform[ColorTransform.ALPHA] < 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals(1, transform[ColorTransform.ALPHA], 0);
		assertEquals(1, children.size());

		// At x 2, row 4 is land with mask alpha 1 and row 1 is sky with alpha 0.
		assertEquals(1, landscape.getLandPointAlpha(2, 4), 0);
		assertEquals(0, landscape.getLandPointAlpha(2, 1), 0);
	}

	@Test
	public void zipContentAndHttpLandscapesLoadTheirPhoto() throws Exception {
		File dir = landscapeFolder("zipped", String.format(MANIFEST, 0, ""));
		File zip = zip(dir, "landscape.ywlj", "photo.jpg", "mask.png");
		land(show(Uri.fromFile(zip)));

		Uri content = Uri.parse("content://landscapes/hills.zip");
		// Serves the zip bytes from this content URI; the imported landscape gets a local .zip
		// copy.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new ByteArrayInputStream(Files.readAllBytes(zip.toPath())));
		PhotoLandscape imported = show(content);
		land(imported);
		assertTrue(imported.info.getLocalPath().endsWith(".zip"));

		// Served under l/remote with a depth entry in the manifest; the local copy includes
		// depth_map.png and is stored under the app's files directory.
		landscapeFolder("l/remote", String.format(MANIFEST, 0, ", depth: {}"));
		PhotoLandscape remote = show(Uri.parse("http://landscape.example/l/remote"));
		land(remote);
		File local = new File(remote.info.getLocalPath());
		assertTrue(new File(local, "depth_map.png").isFile());
		assertTrue(local.getPath().startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
	}

	@Test
	public void failedHttpLoadIsRetried() throws Exception {
		PhotoLandscape landscape = new PhotoLandscape(Uri.parse("http://landscape.example/l/later"));
		landscape.cleanInit(new YoStage());
		Task preload = landscape.preload();
		landscape.attach();
		// the manifest is not on the server yet
		Loopers.runUntil(preload::isFinished);
		// The manifest is not there yet, so preload finishes with no content installed.
		assertTrue(landscape.getLand().getContentContainer().getChildren().isEmpty());
		landscapeFolder("l/later", String.format(MANIFEST, 0, ""));
		// Once the files exist, retryContent loads them without a new preload.
		landscape.retryContent();
		land(landscape);
	}

	@Test
	public void rotationShiftsTheContentAndMustBeAMultipleOfNinety() throws Exception {
		PhotoLand land = land(show(Uri.fromFile(landscapeFolder("turned", String.format(MANIFEST, 90, "")))));
		List<DisplayObject> children = land.getContentContainer().getChildren();
		DisplayObject content = children.get(children.size() - 1);
		// At 90 degrees the 8x6 photo becomes 6 wide, and the content is shifted right by 6, the
		// photo's height.
		assertEquals(6, content.getX(), 0);
		// turned clockwise, the land (the photo's bottom rows) is on the left
		assertEquals(1, land.getLandscape().getLandPointAlpha(1, 4), 0);
		assertEquals(0, land.getLandscape().getLandPointAlpha(5, 4), 0);

		// at 270 a photo 6 wide and 8 tall is shifted down by its width
		File tall = landscapeFolder("tall", String.format(MANIFEST, 270, ""));
		// Replaces the photo with a 6x8 one.
		ImageIO.write(new BufferedImage(6, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(tall, "photo.jpg"));
		children = land(show(Uri.fromFile(tall))).getContentContainer().getChildren();
		assertEquals(6, children.get(children.size() - 1).getY(), 0);

		PhotoLandscape slanted = show(Uri.fromFile(landscapeFolder("slanted", String.format(MANIFEST, 45, ""))));
		// 45 is not a multiple of 90, and the error is thrown while land() waits for the content.
		RuntimeException e = assertThrows(RuntimeException.class, () -> land(slanted));
		assertTrue(e.getMessage(), e.getMessage().contains("multiple of 90"));
	}
}
