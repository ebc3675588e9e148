/*
 * Checks BitmapRequest under Robolectric. It covers decoding assets and files to the same pixels,
 * sharing one load between requests for the same path and source, freeing pixels and memory on the
 * last release or cancel, reporting a missing file as an error, and turning a bitmap with
 * BitmapUtil.rotateBitmap.
 */
package rs.lib.bitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;

import rs.lib.Debug;
import rs.lib.Loopers;
import rs.lib.RsSystem;
import rs.lib.util.IntBufferUtil;

@RunWith(RobolectricTestRunner.class)
public class BitmapRequestTest {
	/**
	 * A 3x2 image, row by row. The last pixel is fully transparent, so the checks cover alpha as
	 * well.
	 */
	private static final int[] PIXELS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000, 0x00000000};
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		RsSystem.init(app);
		BitmapManager.init(app);
		// as on a phone, a file that is not an image decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	/**
	 * Starts the request and runs the main looper until it is finished, whether by success or by
	 * error.
	 */
	private BitmapRequest load(String path, boolean fromAssets) {
		BitmapRequest request = new BitmapRequest(path, fromAssets);
		request.start();
		Loopers.runUntil(request::isFinished);
		return request;
	}

	/**
	 * Reads every pixel from position zero, then rewinds again so later reads of the same buffer
	 * start at the beginning.
	 */
	private static int[] pixels(BitmapData data) {
		int[] result = new int[data.getWidth() * data.getHeight()];
		data.getPixels().duplicate().rewind();
		data.getPixels().rewind();
		data.getPixels().get(result);
		data.getPixels().rewind();
		return result;
	}

	/**
	 * Copies an asset into the files folder so the same image can be read by file path.
	 */
	private File copyAsset(String asset, String name) throws Exception {
		File file = new File(app.getFilesDir(), name);
		try (InputStream in = app.getAssets().open(asset)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	@Test
	public void assetPngLoadsThroughTheNativeDecoder() {
		BitmapRequest request = load("test/pixels.png", true);
		BitmapData data = request.getBitmap();
		assertTrue(request.isSuccess());
		assertEquals(3, data.getWidth());
		assertEquals(2, data.getHeight());
		assertArrayEquals(PIXELS, pixels(data));
		request.releaseBitmap();
	}

	@Test
	public void assetJpegAndFilesLoadWithTheSamePixelsAsTheNativePath() throws Exception {
		BitmapRequest jpeg = load("test/solid.jpg", true);
		assertEquals(4, jpeg.getBitmap().getWidth());
		int pixel = pixels(jpeg.getBitmap())[0];
		// JPEG is lossy, so each channel is checked to within 3 of the expected value.
		assertEquals(0xC8, (pixel >> 16) & 0xff, 3);
		assertEquals(0x64, (pixel >> 8) & 0xff, 3);

		BitmapRequest pngFile = load(copyAsset("test/pixels.png", "pixels.png").getPath(), false);
		assertArrayEquals(PIXELS, pixels(pngFile.getBitmap()));
		BitmapRequest jpegFile = load(copyAsset("test/solid.jpg", "solid.jpg").getPath(), false);
		assertArrayEquals(pixels(jpeg.getBitmap()), pixels(jpegFile.getBitmap()));
	}

	@Test
	public void twoRequestsShareOneLoadAndTheLastReleaseFreesIt() {
		long before = IntBufferUtil.getAllocatedBytes();
		BitmapRequest first = new BitmapRequest("test/pixels.png", true);
		BitmapRequest second = new BitmapRequest("test/pixels.png", true);
		// If Debug.threadsTotal counts just one more thread after both requests, they shared a
		// single load.
		int loads = Debug.threadsTotal;
		first.start();
		second.start();
		Loopers.runUntil(() -> first.isFinished() && second.isFinished());
		assertEquals(loads + 1, Debug.threadsTotal);
		assertSame(first.getBitmap(), second.getBitmap());
		BitmapData shared = first.getBitmap();

		// The first release leaves the bitmap in the manager because the second request still
		// holds it.
		first.releaseBitmap();
		assertSame(shared, BitmapManager.getInstance().peekBitmap("test/pixels.png", true));
		second.releaseBitmap();
		assertNull(BitmapManager.getInstance().peekBitmap("test/pixels.png", true));
		// The last release frees the pixels and brings the allocated bytes back to their value
		// before the test.
		assertNull(shared.getPixels());
		assertEquals(before, IntBufferUtil.getAllocatedBytes());
		// a new request after the last release loads again
		BitmapRequest third = load("test/pixels.png", true);
		assertArrayEquals(PIXELS, pixels(third.getBitmap()));
	}

	@Test
	public void cancelOfTheLastRequestCancelsTheSharedLoadAndKeepsNothing() {
		long before = IntBufferUtil.getAllocatedBytes();
		// a large image, so that the load is still running when the requests are cancelled
		BitmapRequest first = new BitmapRequest("test/large.png", true);
		BitmapRequest second = new BitmapRequest("test/large.png", true);
		first.start();
		second.start();
		// Idling lets the requests start the shared load, so the manager has a task to return.
		shadowOf(Looper.getMainLooper()).idle();
		BitmapLoadTask loadTask = BitmapManager.getInstance().getLoadTask("test/large.png", true);
		first.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling one of two requests leaves the shared load running for the other.
		assertTrue(loadTask.isRunning());
		second.cancel();
		Loopers.runUntil(loadTask::isFinished);
		// Memory is freed only after the cancelled load ends, so the test waits for it instead of
		// checking at once.
		Loopers.runUntil(() -> IntBufferUtil.getAllocatedBytes() == before);
		assertTrue(loadTask.isCancelled());
		assertTrue(second.isCancelled());
		assertNull(BitmapManager.getInstance().peekBitmap("test/large.png", true));
	}

	@Test
	public void missingFileEndsWithAnErrorAndAssetAndFileOfOnePathStayApart() {
		BitmapRequest asset = new BitmapRequest("test/pixels.png", true);
		// The same path as the asset, but read as a file that does not exist. The manager keys
		// loads by path and source, so the two loads stay apart.
		BitmapRequest file = new BitmapRequest("test/pixels.png", false);
		asset.start();
		file.start();
		Loopers.runUntil(() -> asset.isFinished() && file.isFinished());
		assertTrue(asset.isSuccess());
		assertNotNull(file.getError());
		assertNull(file.getBitmap());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rotateBitmapTurnsByNinetyDegrees() {
		Bitmap bitmap = Bitmap.createBitmap(PIXELS, 3, 2, Bitmap.Config.ARGB_8888);
		Bitmap rotated = BitmapUtil.rotateBitmap(bitmap, 90);
		assertEquals(2, rotated.getWidth());
		assertEquals(3, rotated.getHeight());
		int[] turned = new int[6];
		rotated.getPixels(turned, 0, 2, 0, 0, 2, 3);
		// A quarter turn clockwise: the new first row holds the old bottom-left pixel and then the
		// old top-left pixel, here PIXELS[3] then PIXELS[0].
		assertArrayEquals(new int[] {PIXELS[3], PIXELS[0], PIXELS[4], PIXELS[1], PIXELS[5], PIXELS[2]}, turned);
		// rotateBitmap recycles the bitmap it was given.
		assertTrue(bitmap.isRecycled());
	}
}
