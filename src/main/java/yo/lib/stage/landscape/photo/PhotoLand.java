/*
 * Shows a landscape's photo as the land layer: it loads the photo and an optional depth texture
 * through a PhotoLoadTask, wraps them in a rotated container, tints it with the stage's ambient
 * light and fades it in over a sky strip. The load starts from one of three places: the preload
 * end task when the landscape is already initialised, the landscape's onInit signal when it is
 * not, or a content retry. When the load finishes, onPhotoLoadFinish sizes the part to the texture
 * and sets the horizon and vector scale. It adds the content to the container only while the part
 * is attached; otherwise doAttach adds it later. The fade timer and light changes both reach the
 * content through updateLight.
 */
package yo.lib.stage.landscape.photo;

import rs.lib.Debug;
import rs.lib.color.ColorTransform;
import rs.lib.display.Container;
import rs.lib.display.DisplayObject;
import rs.lib.display.Point;
import rs.lib.display.SizedDisplayObject;
import rs.lib.display.Texture;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.TimeoutTask;
import rs.lib.util.Timer;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.DepthInfo;
import yo.lib.stage.landscape.LandPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeStubOfSky;
import yo.lib.stage.model.YoStageModelDelta;

public class PhotoLand extends LandPart {
	private static final String LOG_TAG = "PhotoLand";
	private DisplayObject myContent;
	private boolean myIsWaitingForLandscapeInit;
	private PhotoLoadTask myPhotoLoadTask;
	private SizedDisplayObject mySkyStub;

	public PhotoLand(String id) {
		super(id);
	}

	@Override
	protected void doContributePreloadTask(CompositeTask loadTask, YoStage stage) {
		// This empty composite's finish callback decides whether to load the photo now. If the
		// landscape is initialised, it queues the photo load onto loadTask; otherwise it defers
		// the load to onLandscapeInit.
		Task endTask =new CompositeTask();
		endTask.setName("end");
		endTask.onFinishCallback = new Task.FinishCallback()  {
			@Override
			public void onFinish(TaskEvent e) {
				Debug.log("PhotoLand.endTask.onFinish(), error=" + loadTask.getError());
				if (!myLandscape.isInitialised()) {
					myLandscape.onInit.add(onLandscapeInit);
					myIsWaitingForLandscapeInit = true;
				}
				else {
					// PhotoLoadTask reads its files from the local path and throws without it, so
					// the check is made here before the task is created.
					if (myLandscape.info.getLocalPath() == null) throw new RuntimeException("myLandscapeInfo.localPath misssing");
					myPhotoLoadTask = createPhotoLoadTask();
					// The photo load is wrapped in a TimeoutTask with a limit of 2000 and added to
					// the same preload task, so the preload also covers it.
					TimeoutTask timeoutTask = new TimeoutTask(2000, myPhotoLoadTask);
					loadTask.add(timeoutTask);
					
				}
			}
		};
		loadTask.add(endTask, false, "successive");
	}

	@Override
	protected void doDispose() {
		// Unsubscribes from onInit only when a subscription is pending, so disposing before or
		// after init leaves the signal balanced.
		if (myIsWaitingForLandscapeInit) {
			myIsWaitingForLandscapeInit = false;
			myLandscape.onInit.remove(onLandscapeInit);
		}
		if (myPhotoLoadTask != null) {
			myPhotoLoadTask.dispose();
			myPhotoLoadTask = null;
		}
		// Mirrors the cleanup at the end of a fade, in case the part is disposed mid-fade.
		if (myFadeInTimer != null) {
			myFadeInTimer.stop();
			myFadeInTimer.onTick.remove(onFadeTick);
			myFadeInTimer = null;
		}
		if (mySkyStub != null) {
			mySkyStub.dispose();
			mySkyStub = null;
		}
	}

	@Override
	protected void doInit () {
		super.doInit();
		// Placeholder size until the photo arrives; the horizon sits at the bottom edge until
		// onPhotoLoadFinish sets it from the manifest.
		setSize(1024, 768);
		setSkyHorizonLevel(getHeight());
		getLandscape().setWantSky(true);
	}

	@Override
	protected void doStart() {
		Debug.log("PhotoLand.doStart()");
		LandscapeInfo landscapeInfo = getLandscape().info;
        // The flag check keeps this from subscribing a second time when doContributePreloadTask
        // has already subscribed to onInit.
        if (landscapeInfo.getUrl() == null && !myIsWaitingForLandscapeInit) {
            // could be an Internet file, so we should wait for landscape into init
            myIsWaitingForLandscapeInit = true;
            Debug.log("PhotoLand.doStart(), landscapeInfo.getUrl() is null, waiting for onLandscapeInit()");
            myLandscape.onInit.add(onLandscapeInit);
        }
	}

	@Override
	protected void doRetryContent () {
		Debug.log("PhotoLand.doRetryContent()");
		Landscape landscape = getLandscape();
		// Reloads only when nothing is installed and a URL exists, starting the task directly
		// rather than through a preload composite.
		if (myContent == null && landscape.info.getUrl()!=null) {
			myPhotoLoadTask = createPhotoLoadTask();
			myPhotoLoadTask.start();
		}
	}

	@Override
    protected void doAttach() {
        super.doAttach();
        // Content may have finished loading while the part was detached, so it is installed and
        // lit here.
        if (myContent != null) {
            getContentContainer().addChild(myContent);
            updateLight();
        }
    }

    @Override
    protected void doDetach() {
        if (myContent != null) {
            getContentContainer().removeChild(myContent);
        }
        super.doDetach();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.light) {
            updateLight();
        }
    }

    private void updateLight()
    {
        if (myContent != null) {
            // The ambient colour tints the photo, and myContentAlpha carries the fade. Both are
            // written into the reused colorTransform array before it is applied.
            int ambientLightColor = stageModel.light.getAmbientLightColor();
            colorTransform = myContent.requestColorTransform();
            ColorTransform.setColorAndAlpha(colorTransform, ambientLightColor, myContentAlpha);
            myContent.updateColorTransform();
        }
    }

    /**
     * moves the content by the parallax shift
     */
    @Override
    protected void doReflectParallax() {
        if (myContent == null) return;
        // The rotation shift is added to the parallax shift so that the rotated container is
        // offset back into place.
        Point shift = myLandscape.getLand().projectShiftAtDistance(Float.NaN);
        myContent.setX(shift.x + myRotationShift.x);
        myContent.setY(shift.y + myRotationShift.y);
    }
	
	public boolean isContentInstalled()
	{
		return myContent != null;
	}

	public void fadeIn() {
		// The fade restarts from fully transparent, with the timer created with an interval of 16.
		myContentAlpha = 0;
        updateLight();
		myFadeInTimer = new Timer(16);
		myFadeInTimer.onTick.add(onFadeTick);
		myFadeInTimer.start();
		
		mySkyStub = new LandscapeStubOfSky(myLandscape);
		float horizonLevel = getSkyHorizonLevel();
		// Placed 4 pixels above the horizon, so it overlaps it, and 4 pixels taller to reach the bottom.
		mySkyStub.setY(horizonLevel - 4);
		mySkyStub.setWidth(getWidth());
		// Example: horizon 500 and height 768 give y 496 and height 272, so the stub ends exactly
		// at 768.
		mySkyStub.setHeight(getHeight() - horizonLevel + 4);
		// Index 0 puts the stub behind the photo, so it shows through while the photo is still
		// transparent.
		getContentContainer().addChildAt(mySkyStub, 0);
	}
	
	private EventListener onFadeTick = new EventListener() {
		
		@Override
		public void onEvent (Event e)
		{
			// Alpha grows by delta/600 per tick. A delta of 16 adds about 0.027, so alpha passes 1
			// after 38 such ticks. Alpha is then clamped, and the timer and sky stub are released.
			myContentAlpha += myFadeInTimer.getDelta() / 600f;
			if (myContentAlpha > 1) {
				myContentAlpha = 1;
				myFadeInTimer.stop();
				myFadeInTimer.onTick.remove(this);
				myFadeInTimer = null;
			
				if (mySkyStub != null) {
					mySkyStub.dispose();
					mySkyStub = null;
				}
			
			}
			updateLight();
		}
	};
	
	private Task.FinishCallback onPhotoLoadFinish = new Task.FinishCallback() {

		@Override
		public void onFinish(TaskEvent e) {
			Debug.log("PhotoLand.onPhotoLoadFinish(), error=" + myPhotoLoadTask.getError() + ", cancelled=" + myPhotoLoadTask.isCancelled());
			// Cancelled or failed loads are disposed and cleared while myContent stays null, which
			// lets doRetryContent start a new load.
			if (myPhotoLoadTask.isCancelled()) {
				myPhotoLoadTask.dispose();
				myPhotoLoadTask = null;
				return;
			}
			if (!myPhotoLoadTask.isSuccess()) {
				myPhotoLoadTask.dispose();
				myPhotoLoadTask = null;
				return;
			}
			
			Texture texture = myPhotoLoadTask.getTexture();
			Container content = new Container();
			myContent = content;
			
			Texture depthTexture = myPhotoLoadTask.getDepthTexture();
            DepthInfo depthInfo = getLandscape().info.getManifest().getDepthInfo();

            content.addChild(new PhotoSprite(stageModel, depthInfo, texture, depthTexture));
			LandscapeInfo info = getLandscape().info;

			int rotation = info.getManifest().getRotation();
			// Example: 90 passes this check and gives a shift of (texture height, 0). A value such
			// as 450 also passes but reaches the default case and throws.
			if((rotation%90)!=0){
				throw new RuntimeException("Rotation must be a multiple of 90, rotation="+rotation);
			}
			switch(rotation){
			case 0:
			case 360:{
				myRotationShift.x=0;
				myRotationShift.y=0;
			}break;
			case 90:{
				myRotationShift.x=texture.getHeight();
				myRotationShift.y=0;
			}break;
			case 180:{
				myRotationShift.x=texture.getWidth();
				myRotationShift.y=texture.getHeight();
			}break;
			case 270:{
				myRotationShift.x=0;
				myRotationShift.y=texture.getWidth();
			}break;
			default:{
				 throw new RuntimeException("Unexpected rotation value="+rotation);
			}
			}
			// Converts degrees to radians, so 90 becomes about 1.571.
			float alpha=(float)(rotation*Math.PI/180);
			myContent.setRotation(alpha);
			
			float scale = myPhotoLoadTask.scale;
			setSize(texture.getWidth(), texture.getHeight());
			// The scale is 1/resolution from PhotoLoadTask. Example: a manifest horizon of 1200 at
			// resolution 2 gives a horizon level of 600.
			setSkyHorizonLevel((int) (info.getManifest().getHorizonLevel() * scale));
			
			getLandscape().setVectorScale(scale);
			
			getLandscape().setWantSky(info.getManifest().wantSky());
			
			myPhotoLoadTask.dispose();
			myPhotoLoadTask = null;
			
			// While detached, the content is only kept, and doAttach installs it later without a
			// fade.
			if (myIsAttached) {
				getContentContainer().addChild(myContent);
				myLandscape.invalidate();
			}
			
			if (myIsAttached) fadeIn();
		}
	};
	
	private PhotoLoadTask createPhotoLoadTask () {
		LandscapeInfo info = getLandscape().info;
		// Assumes the owning landscape is a PhotoLandscape, which createFileDownloadTask requires.
		PhotoLandscape landscape = (PhotoLandscape)getLandscape();
		final PhotoLoadTask task = new PhotoLoadTask(landscape, info);
		task.onStartSignal.add(new EventListener() {

			@Override
			public void onEvent(Event e) {
				// The listener removes itself, so contentLoadTaskStart is reported once for each
				// task.
				task.onStartSignal.remove(this);
				Debug.log("PhotoLand.PhotoLoadTask.onStart()");
				myLandscape.contentLoadTaskStart(task);
			}
		});
		task.onFinishCallback = onPhotoLoadFinish;
		return task;
	}
	
	private EventListener onLandscapeInit = new EventListener() {

		@Override
		public void onEvent (Event e)
		{
			Debug.log("PhotoLand.onLandscapeInit()");
			// The flag is cleared and the listener unsubscribed before loading, so doDispose will
			// not try to remove it again.
			myIsWaitingForLandscapeInit = false;
			myLandscape.onInit.remove(onLandscapeInit);
			myPhotoLoadTask = createPhotoLoadTask();
			myPhotoLoadTask.start();
		}
	};

	/**
	 * Reused by every updateLight call instead of being allocated each time.
	 */
	private float[] colorTransform = ColorTransform.create();
	
	/**
	 * Set by onPhotoLoadFinish from the manifest rotation and read by doReflectParallax.
	 */
	private Point myRotationShift=new Point();
	
	/**
	 * Stays 1 until fadeIn resets it to 0.
	 */
	private float myContentAlpha = 1;
	
	private Timer myFadeInTimer;
}
