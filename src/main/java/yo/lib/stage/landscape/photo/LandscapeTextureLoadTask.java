/*
 * Loads the named image files of a landscape in two stages and passes the decoded images to a
 * subclass, which builds the texture's pixels. First a worker task turns each file name into a
 * path, taking the file out of a zip into the cache when the landscape is not a folder. If that
 * succeeds, one bitmap request per path is added to this composite task. When all children finish,
 * a successful run passes the bitmaps to combine in file name order and sets the result on the
 * texture.
 */
package yo.lib.stage.landscape.photo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.RsError;
import rs.lib.RsSystem;
import rs.lib.bitmap.BitmapData;
import rs.lib.bitmap.BitmapRequest;
import rs.lib.display.Texture;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.task.WorkerTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;

/**
 * Loads image files of a landscape into a texture. The files are read from the landscape's
 * local path: a folder, or a zip that they are first taken out of.
 */
abstract class LandscapeTextureLoadTask extends CompositeTask {
	protected final Texture myTexture;
	private final LandscapeInfo myInfo;
	private final String[] myFileNames;
	private final BitmapRequest[] myRequests;

	LandscapeTextureLoadTask(Texture texture, LandscapeInfo info, String... fileNames) {
		myTexture = texture;
		myInfo = info;
		myFileNames = fileNames;
		// Entries are filled only after the paths resolve, so they stay null when the worker
		// fails.
		myRequests = new BitmapRequest[fileNames.length];
	}

	/**
	 * Makes the texture's pixels from the loaded images, in the order of the file names.
	 */
	protected abstract BitmapData combine(BitmapData[] images);

	@Override
	protected void doStart() {
		final String[] paths = new String[myFileNames.length];
		// Runs on a worker thread because taking files out of a zip reads and writes files. An
		// IOException becomes the task's error instead of being thrown.
		final WorkerTask resolve = new WorkerTask() {
			@Override
			protected void doRun() {
				try {
					for (int i = 0; i < paths.length; i++) paths[i] = localFile(myInfo.getLocalPath(), myFileNames[i]).getPath();
				} catch (IOException e) {
					myError = new RsError(e);
				}
			}
		};
		resolve.onFinishCallback = new FinishCallback() {
			@Override
			public void onFinish(TaskEvent e) {
				// If resolving failed there are no paths, so no requests are added.
				if (!resolve.isSuccess()) return;
				for (int i = 0; i < paths.length; i++) {
					myRequests[i] = new BitmapRequest(paths[i], false);
					add(myRequests[i]);
				}
			}
		};
		add(resolve);
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		if (isSuccess()) {
			BitmapData[] images = new BitmapData[myRequests.length];
			for (int i = 0; i < images.length; i++) images[i] = myRequests[i].getBitmap();
			myTexture.setBitmapData(combine(images));
		}
		// Runs after success and failure alike. Requests that were never made are null, and
		// cancelled ones hold no bitmap to release.
		for (BitmapRequest request : myRequests) {
			if (request != null && request.isFinished() && !request.isCancelled()) request.releaseBitmap();
		}
	}

	private static File localFile(String localPath, String name) throws IOException {
		File landscape = new File(localPath);
		if (landscape.isDirectory()) return new File(landscape, name);
		// Each zip gets its own cache folder, named by the hex hash of its path, so files with the
		// same name from different landscapes stay apart.
		File folder = new File(RsSystem.getInstance().getContext().getCacheDir(), "landscape_zip/" + Integer.toHexString(localPath.hashCode()));
		File file = new File(folder, name);
		try (ZipFile zip = new ZipFile(landscape)) {
			ZipEntry entry = zip.getEntry(name);
			if (entry == null) throw new FileNotFoundException(name + " missing in " + localPath);
			IoUtils.copyToFile(zip.getInputStream(entry), file);
		}
		return file;
	}

	/**
	 * A copy of an image that the texture owns.
	 */
	static BitmapData copy(BitmapData image) {
		BitmapData data = BitmapData.allocate(image.getWidth(), image.getHeight());
		data.getPixels().put(image.getPixels().duplicate()).rewind();
		return data;
	}
}
