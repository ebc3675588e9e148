/*
 * Loads a photo landscape's textures as one composite task. For remote URLs it first queues
 * downloads of the mask, the photo and, if needed, the depth map, then the photo texture and, when
 * the manifest has depth info, the depth texture. Subtasks are created in doStart, so the
 * landscape info must already hold a local path and a URL. On finish the task either disposes the
 * textures or derives the scale from the photo texture's resolution.
 */
package yo.lib.stage.landscape.photo;

import android.annotation.TargetApi;

import rs.lib.display.Texture;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.DepthInfo;
import yo.lib.stage.landscape.LandscapeInfo;

public class PhotoLoadTask extends CompositeTask {
	public PhotoLoadTask (PhotoLandscape landscape, LandscapeInfo info) {
		myPhotoLandscape = landscape;
		myLandscapeInfo = info;
	}
	
	/**
	 * Stays 1 unless the load succeeds.
	 */
	public float scale = 1;
	
	@Override
	protected void doStart() {
		if (myLandscapeInfo.getLocalPath() == null) throw new RuntimeException("myLandscapeInfo.localPath missing");
		
		final String url = myLandscapeInfo.getUrl();
		if (url == null) throw new RuntimeException("url is null");
		DepthInfo depthInfo = myLandscapeInfo.getManifest().getDepthInfo();
		if (url.startsWith("http") || url.startsWith("https")) {
			add(myPhotoLandscape.createFileDownloadTask("mask.png"));
			add(myPhotoLandscape.createFileDownloadTask("photo.jpg"));
			// The depth map is downloaded only when the manifest describes depth.
			if (depthInfo != null) add(myPhotoLandscape.createFileDownloadTask("depth_map.png"));
		}
		
		YoStage yoStage = myPhotoLandscape.getYoStage();
		myTexture = yoStage.getRenderer().createTexture();
		myTexture.loadTaskBuilder = new PhotoTextureLoadTask.Builder(myTexture, myLandscapeInfo);
		// Added as successive so the texture loads after the queued downloads.
		add(myTexture.loadTaskBuilder.create(), false, "successive");
		
		if (depthInfo != null) {
			myDepthTexture = yoStage.getRenderer().createTexture();
			myDepthTexture.loadTaskBuilder = new DepthTextureLoadTask.Builder(myDepthTexture, myLandscapeInfo);
			add(myDepthTexture.loadTaskBuilder.create(), false, "successive");
		}
	}

	@TargetApi(12)
	@Override
	public void doFinish (TaskEvent e) {
		super.doFinish(e);
		// On cancel or error both textures are disposed, so the getters return null.
		if (isCancelled() || myError != null) {
			myTexture.dispose();
			myTexture = null;
			if (myDepthTexture != null) {
				myDepthTexture.dispose();
				myDepthTexture = null;
			}
		}
		else {
			// Example: a resolution of 2 gives a scale of 0.5.
			scale = 1f / myTexture.resolution;
		}
	}

	public Texture getTexture() {
		return myTexture;
	}

	public Texture getDepthTexture() {
		return myDepthTexture;
	}
	
	private PhotoLandscape myPhotoLandscape;

	private final LandscapeInfo myLandscapeInfo;

	private Texture myTexture;
	
	private Texture myDepthTexture;
}
