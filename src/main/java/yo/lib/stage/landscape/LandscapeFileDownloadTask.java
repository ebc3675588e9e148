/*
 * Loads a url's body and writes it to a file named after the url's last path segment in the
 * landscape's folder. It then gives that file back as a file uri.
 */
package yo.lib.stage.landscape;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import rs.lib.RsSystem;
import rs.lib.json.JsonLoadTask;
import yo.lib.utils.IoUtils;

/**
 * Downloads one file of a landscape into the app's landscape folder, as
 * landscape/&lt;landscapeId&gt;/&lt;file name&gt;.
 */
public class LandscapeFileDownloadTask extends JsonLoadTask {
	private final Uri myFileUrl;
	private final File myFile;

	public LandscapeFileDownloadTask(Uri url, String landscapeId) {
		super(url.toString());
		myFileUrl = url;
		File folder = new File(RsSystem.getInstance().getContext().getFilesDir(), "landscape/" + landscapeId);
		myFile = new File(folder, url.getLastPathSegment());
	}

	@Override
	protected void handleBody(byte[] body) throws IOException {
		// Writes the raw body bytes to the file, replacing the base task's handling of the body.
		IoUtils.copyToFile(new ByteArrayInputStream(body), myFile);
	}

	public Uri getUrl() {
		return myFileUrl;
	}

	public Uri getLocalUri() {
		return Uri.fromFile(myFile);
	}
}
