package yo.lib.stage.landscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * The landscapes the app knows, by url. Putting a server (http) landscape that it did not hold
 * dispatches onNewLandscapes.
 */
public class LandscapeInfoCollection {
	public static class NewLandscapes extends Event {
		public final List<LandscapeInfo> landscapes;

		public NewLandscapes(List<LandscapeInfo> landscapes) {
			super("newLandscapes");
			this.landscapes = landscapes;
		}
	}

	private static final LandscapeInfoCollection instance = new LandscapeInfoCollection();

	public final Signal onNewLandscapes = new Signal();
	/**
	 * Insertion order is kept, and getAll returns the landscapes in that order. Putting an
	 * existing url replaces its info but keeps its place.
	 */
	private final LinkedHashMap<String, LandscapeInfo> myInfos = new LinkedHashMap<String, LandscapeInfo>();

	public static LandscapeInfoCollection geti() {
		return instance;
	}

	public synchronized LandscapeInfo get(String url) {
		return myInfos.get(url);
	}

	public synchronized List<LandscapeInfo> getAll() {
		// A copy, so callers can iterate while other threads put.
		return new ArrayList<LandscapeInfo>(myInfos.values());
	}

	public void put(LandscapeInfo info) {
		LandscapeInfo previous;
		// The lock covers only the map. onNewLandscapes is dispatched outside it, so listeners can
		// call back into the collection.
		synchronized (this) {
			previous = myInfos.put(info.getId(), info);
		}
		// Replacing a known url dispatches nothing. The "http" prefix also matches https.
		if (previous == null && info.getId().startsWith("http")) onNewLandscapes.dispatch(new NewLandscapes(Collections.singletonList(info)));
	}

	/**
	 * What this device keeps of the landscape: from its info when the collection holds one that
	 * has it, else as saved; null when nothing is.
	 */
	public LocalLandscapeInfo getLocalInfo(String url) {
		LandscapeInfo info = get(url);
		if (info != null && info.getLocalLandscapeInfo() != null) return info.getLocalLandscapeInfo();
		// Used when the collection has no info for the url, or its info holds no local info.
		return LocalLandscapeInfo.load(url);
	}
}
