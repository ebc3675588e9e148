/*
 * Builds a landscape from a photo URL out of a sky part, a balloons part and a PhotoLand, then
 * applies the real manifest once it has loaded. Preloading chooses its route by URL scheme. http
 * and https download the manifest remotely, content URIs are imported first, and any other scheme
 * reads the manifest straight from myUrl. Every route ends in addLandscapeInfoLoadTask. Its
 * callback stores the manifest in the shared LandscapeInfoCollection, records the local path and
 * last-use time, then posts init to the thread controller. The class also answers land hit tests
 * from pixel alpha and builds remote file URLs from the short id in a path.
 */
package yo.lib.stage.landscape.photo;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.MainThread;

import java.util.List;

import rs.lib.Device;
import rs.lib.Debug;
import rs.lib.Range;
import rs.lib.RsError;
import rs.lib.RsSystem;
import rs.lib.display.HitTest;
import rs.lib.display.PixelBuffer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskBuilder;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadTask;
import rs.lib.task.TimeoutTask;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeFileDownloadTask;
import yo.lib.stage.landscape.LandscapeImportTask;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManifest;
import yo.lib.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.stage.landscape.utils.LandscapePreferences;
import yo.lib.stage.sky.SkyPart;

public class PhotoLandscape extends Landscape {

	public PhotoLandscape(Uri url) {
		myUrl = url;

		setLandParallaxRadiusVector(0, 0);
		setParallaxFocalLength(1);
		setParallaxDistanceToLand(1000);
		
		String lowerCaseScheme = myUrl.getScheme().toLowerCase();
		// The scheme is lowercased first, so the check is case-insensitive and only http and https
		// count as internet sources.
		myIsFromInternet = "http".equals(lowerCaseScheme) || "https".equals(lowerCaseScheme);
	}

	@Override
	protected void doDispose() {
		if (myInternetLoadTask != null)
		{
			if (!myInternetLoadTask.isFinished()) myInternetLoadTask.dispose();
			myInternetLoadTask = null;
		}
		
		super.doDispose();
	}

	public void cleanInit(YoStage stage)
	{
		// Kept for the deferred init call in onLandscapeInfoLoad.
		myYoStage = stage;
		float density = Device.density;
		LandscapeInfo info = new LandscapeInfo(myUrl);
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.setWantSky(true);
		// Placeholder manifest scaled by screen density: density 2 gives 2048x1536 until the real
		// manifest replaces it.
		manifest.setWidth((int)(1024 * density));
		manifest.setHeight((int) (768 * density));
		info.setManifest(manifest);
		this.info = info;
		
		String name;
		
		name = "sky";
		SkyPart skyPart = new SkyPart(name);
		myRootPart.add(skyPart);

        name = "balloons";
        BalloonsPart ballonsPart = new BalloonsPart(name);
        // restricting z range to sky
        ballonsPart.zRange = new Range(300, 800);
        myRootPart.add(ballonsPart);
		
		name = "land";
		myLandPart = new PhotoLand(name);
		myRootPart.add(myLandPart);

		// Runs once the sky, balloons and land parts have all been added.
		myRootPart.init();
	}

	@Override
	protected void doInit (){
	}
	
	@Override
	protected void doContributePreloadTask (CompositeTask loadTask, YoStage stage) {
		if (myIsFromInternet) {
			RsSystem system = RsSystem.getInstance();
			// Both routes wrap their builder in a ThreadTask on the main thread controller, so the
			// load task is built on that thread, as createInternetLoadTask checks.
			ThreadTask threadTask = new ThreadTask(system.mainThreadController, new TaskBuilder() {

				@Override
				public Task build() {
					return createInternetLoadTask();
				}
			});
			// Kept so that doRetryContent can inspect its error and rebuild it; only the internet
			// route gets the 2000 timeout.
			myInternetLoadTask = threadTask;
			loadTask.add(new TimeoutTask(2000, myInternetLoadTask), false, "successive");
		}
		else {
			RsSystem system = RsSystem.getInstance();
			ThreadTask threadTask = new ThreadTask(system.mainThreadController, new TaskBuilder() {

				@Override
				public Task build() {
					return createDiskLoadTask();
				}
			});
			loadTask.add(threadTask, false, "successive");
		}
	}

	@MainThread
	private CompositeTask createInternetLoadTask () {
		RsSystem system = RsSystem.getInstance();
		// The check runs at build time, since the task and its listeners are created here.
		if (system.mainThreadController.getThread() != Thread.currentThread()) throw new RuntimeException("Not main thread");
		final CompositeTask task = new CompositeTask();
		task.setName("PhotoLandscape.InternetLoadTask");
		Uri manifestUrl = PhotoLandscape.composeRemoteServerFileUrl(myUrl.toString(), "landscape.ywlj");
		String landscapeId = PhotoLandscape.parseShortId(myUrl.toString());
		final LandscapeFileDownloadTask downloadTask = new LandscapeFileDownloadTask(manifestUrl, landscapeId);
		downloadTask.onFinishSignal.add(new EventListener () {

			@Override
			public void onEvent(Event event) {
				downloadTask.onFinishSignal.remove(this);
				// A cancelled or failed download adds no manifest task, so the composite goes no
				// further.
				if (downloadTask.isCancelled() || downloadTask.getError() != null) return;
				// Removes the manifest file name to get the folder, for example
				// ".../abc/landscape.ywlj" becomes ".../abc".
				Uri landscapeUri = Uri.parse(downloadTask.getLocalUri().toString().replace("/landscape.ywlj", ""));
				addLandscapeInfoLoadTask(task, landscapeUri);
			}

		});
		
		task.add(downloadTask, false, "successive");
		task.onStartSignal.add(new EventListener() {

			@Override
			public void onEvent(Event e) {
				Debug.log("Downloading manifest, url: " + downloadTask.getUrl());
				task.onStartSignal.remove(this);
				contentLoadTaskStart(task);
			}

		});
		return task;
	}
	
	private CompositeTask createDiskLoadTask () {
		final CompositeTask task = new CompositeTask();
		task.setName("PhotoLandscape.DiskLoadTask");
		
		String lowerCaseScheme = myUrl.getScheme().toLowerCase();
		// Content URIs are copied in by an import task first, and the manifest is then read from
		// the import's result URI.
		if("content".equals(lowerCaseScheme)){
			myImportTask = new LandscapeImportTask(myUrl);
			myImportTask.onFinishSignal.add(new EventListener() {
				@Override
				public void onEvent(Event event) {
					if (myImportTask.getError() != null) {
						// Fails the whole composite, so the preload sees an error instead of
						// waiting.
						task.errorFinish(new RsError("error", "Landscape import error"));
						return;
					}
                    addLandscapeInfoLoadTask(task, myImportTask.getResultUri());
				}
			});

			task.add(myImportTask);
		} 
		else {
            addLandscapeInfoLoadTask(task, myUrl);
		}
		return task;
	}

	@Override
	protected void doRetryContent() {
		Debug.log("PhotoLandscape.doRetryContent()");
		// Retries only an internet load that ended with an error. The replacement is started
		// directly, not through a preload.
		if (myInternetLoadTask == null) return;
		RsError error = myInternetLoadTask.getError();
		if (error == null) return;
		myInternetLoadTask.dispose();
		myInternetLoadTask = createInternetLoadTask();
		myInternetLoadTask.start();
	}
	
	private void addLandscapeInfoLoadTask (CompositeTask loadTask, Uri landscapeUrl) {
		myManifestLoadTask = new LandscapeManifestLoadTask(landscapeUrl);
		myManifestLoadTask.progressable = false;
		myManifestLoadTask.onFinishCallback = onLandscapeInfoLoad;
		loadTask.add(myManifestLoadTask);
	}

	private Task.FinishCallback onLandscapeInfoLoad = new Task.FinishCallback() {
		
		@MainThread
		@Override
		public void onFinish(TaskEvent e) {
			Debug.log("PhotoLandscape.onLandscapeInfoLoad(), error=" + myManifestLoadTask.getError());
			// The result is read before the checks; a cancelled or failed load then returns
			// without touching info.
			LandscapeManifest manifest = myManifestLoadTask.getResult();
			if (myManifestLoadTask.isCancelled()) return;
			if (myManifestLoadTask.getError() != null) return;
			
			if (manifest == null) throw new RuntimeException("myManifestLoadTask.getResult() - info is null");
			
			LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
			String url = myUrl.toString();
			// Reuses the collection's entry keyed by the URL string, so any holder of that
			// LandscapeInfo sees the new manifest.
			info = collection.get(url);
           if (info == null) {
        	   info = new LandscapeInfo(myUrl);
        	   collection.put(info);
           }
           	info.setManifest(manifest);
           	
           	Uri localUri = myManifestLoadTask.getUrl();
           	info.setLocalPath(localUri.toString().replace("file://", ""));

			Context androidContext = RsSystem.getInstance().getContext();
			LandscapePreferences p = new LandscapePreferences(androidContext);
			p.setLastUseTimestamp(info.getLocalPath(), System.currentTimeMillis());
			// Posted rather than called, so init runs after this callback has returned.
			getThreadController().post(new Runnable(){

				@Override
				public void run() {
					init(myYoStage, info);
				}});
		}
	};
	
	private PixelTransparencyImageHitCallback myImageHitCallback = new PixelTransparencyImageHitCallback();
	
	private class PixelTransparencyImageHitCallback extends HitTest.Callback {

		@Override
		public void process(PixelBuffer pixels, int x, int y) {
			int argb = pixels.readPixel(x, y);
			// The alpha byte is unsigned, hence the logical shift.
			float alpha = (argb >>> 24) / 255f;
			if (alpha > maxAlpha) maxAlpha = alpha;
		}
		
		public void reset () {
			maxAlpha = 0;
		}
		
		public float maxAlpha = 0;
		
	}

	@Override
	protected float doGetLandPointAlpha (float localX, float localY) {
		// The callback instance is shared, so its maximum must be cleared before each test.
		myImageHitCallback.reset();
		stage.hitTest(myLandPart.getContentContainer(), localX, localY, myImageHitCallback);
		return myImageHitCallback.maxAlpha;
	}

	public LandscapeFileDownloadTask createFileDownloadTask (String relativePath) {
		String manifestUrl = info.getUrl();
		Uri fileUrl = PhotoLandscape.composeRemoteServerFileUrl(manifestUrl, relativePath);
		String landscapeId = PhotoLandscape.parseShortId(manifestUrl);
		return new LandscapeFileDownloadTask(fileUrl, landscapeId);
	}

	public static Uri composeRemoteServerFileUrl (String manifestUrl, String path) {
		// The path is "l", then the short id taken from manifestUrl, then the given relative path.
		return Uri.parse("http://landscape.example" + String.format("/l/%s", PhotoLandscape.parseShortId(manifestUrl)) + "/" + path);
	}

	public static String parseShortId (String url) {
		return parseShortId(Uri.parse(url));
	}

	public static String parseShortId (Uri uri) {
		List<String> pathSegments = uri.getPathSegments();
		// Example: a path "/l/abc/landscape.ywlj" gives segments [l, abc, landscape.ywlj], so
		// "abc" is returned. Fewer than two segments throws.
		if (pathSegments.size() < 2) throw new RuntimeException("pathSegments.size() is less than 2, url: " + uri);
		return pathSegments.get(1);
	}
	
	public void setUrl (Uri url) {
		myUrl = url;
	}
	
	public Uri getUrl () {
		return myUrl;
	}

	@Override
	public String toString() {
		// Prefers the manifest name, then the URL.
		if (info != null && info.getManifest().getName() != null) return info.getManifest().getName();
		if (myUrl != null) return myUrl.toString();
		return super.toString();
	}

	private Uri myUrl;
	
	private Task myInternetLoadTask;
	
	private boolean myIsFromInternet;
	
	private LandscapeImportTask myImportTask;
	
	private LandscapeManifestLoadTask myManifestLoadTask;
}
