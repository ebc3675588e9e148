/*
 * Maps a folder constant to a path under the app's files directory and creates the folder on the
 * way. Any constant but the landscape thumbnails throws.
 */
package yo.lib.skyeraser.core;

import android.content.Context;

import java.io.File;

/**
 * The app's folders on this device.
 */
public class FileStorage {
	public static final int DIR_LANDSCAPE_THUMBNAILS = 3;

	private final Context myContext;

	public FileStorage(Context context) {
		myContext = context;
	}

	public String getDirPath(int dir) {
		if (dir != DIR_LANDSCAPE_THUMBNAILS) throw new IllegalArgumentException("Unknown dir " + dir);
		File folder = new File(myContext.getFilesDir(), "landscape/thumb");
		folder.mkdirs();
		return folder.getPath();
	}
}
