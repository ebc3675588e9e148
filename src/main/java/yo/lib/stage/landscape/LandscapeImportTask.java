package yo.lib.stage.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.RsError;
import rs.lib.RsSystem;
import rs.lib.task.WorkerTask;
import yo.lib.utils.IoUtils;

/**
 * Copies a landscape file that a content:// uri gives into the app's landscape folder, so that it
 * loads like a local zip.
 */
public class LandscapeImportTask extends WorkerTask {
	private final Uri myUri;
	private final File myFile;

	public LandscapeImportTask(Uri uri) {
		myUri = uri;
		Context context = RsSystem.getInstance().getContext();
		// The file name is the uri's hash in hex, so importing the same uri again writes the same
		// file. For example, hash -1 gives ffffffff.zip.
		myFile = new File(context.getFilesDir(), "landscape/import/" + Integer.toHexString(uri.toString().hashCode()) + ".zip");
	}

	@Override
	protected void doRun() {
		InputStream in = null;
		try {
			in = RsSystem.getInstance().getContext().getContentResolver().openInputStream(myUri);
			// A null stream counts as an I/O failure.
			if (in == null) throw new IOException("no content, uri: " + myUri);
			IoUtils.copyToFile(in, myFile);
		} catch (IOException e) {
			// The failure is kept as the task's error instead of being thrown.
			myError = new RsError(e);
		} finally {
			IoUtils.closeSilently(in);
		}
	}

	public Uri getResultUri() {
		// Points at the copied file only after doRun succeeded.
		return Uri.fromFile(myFile);
	}
}
