package yo.lib.stage.landscape;

import android.net.Uri;

/**
 * A landscape known by its url (its id): its manifest, where its files are on this device, and
 * what this device keeps of it.
 */
public class LandscapeInfo {
	private final String myUrl;
	private LandscapeManifest myManifest;
	private String myLocalPath;
	private LocalLandscapeInfo myLocalLandscapeInfo;

	public LandscapeInfo(Uri url) {
		// The url string also serves as the id. Two Uris with the same string are the same
		// landscape.
		myUrl = url.toString();
	}

	public String getId() {
		return myUrl;
	}

	public String getUrl() {
		return myUrl;
	}

	public LandscapeManifest getManifest() {
		return myManifest;
	}

	public void setManifest(LandscapeManifest manifest) {
		myManifest = manifest;
	}

	/**
	 * The landscape's folder or zip file; null until its manifest is loaded.
	 */
	public String getLocalPath() {
		return myLocalPath;
	}

	public void setLocalPath(String path) {
		myLocalPath = path;
	}

	public LocalLandscapeInfo getLocalLandscapeInfo() {
		// May be null, in which case LandscapeInfoCollection.getLocalInfo loads what is saved.
		return myLocalLandscapeInfo;
	}

	public void setLocalLandscapeInfo(LocalLandscapeInfo info) {
		myLocalLandscapeInfo = info;
	}
}
