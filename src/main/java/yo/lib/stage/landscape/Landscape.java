/*
 * Holds a tree of parts under a root part and drives it through each life step. In preload and
 * retry the landscape's own hook runs before the parts; in dispose it runs after them. While
 * attached, it forwards every stage-model change to the parts. It also keeps the parallax settings
 * that parts use to turn a distance into a screen shift.
 */
package yo.lib.stage.landscape;

import rs.lib.RsSystem;
import rs.lib.display.Container;
import rs.lib.display.Point;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.thread.ThreadController;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A scene of parts under the sky. cleanInit() builds the parts, preload() gathers the
 * landscape's and then each part's loading into one task and runs it, init() takes the loaded
 * info, attach() shows the parts and start() sets them going.
 */
public abstract class Landscape {
	public final Signal onInit = new Signal();
	public LandscapeInfo info;
	protected YoStage stage;
	/**
	 * The stage whose model attach listens to and whose instance preload passes on; parts reach it
	 * through getYoStage.
	 */
	protected YoStage myYoStage;
	/**
	 * Its landscape is set in the constructor, and add copies it into each child.
	 */
	protected final LandscapePart myRootPart = new LandscapePart("root");
	protected LandPart myLandPart;
	private final Container myContainer = new Container();
	private boolean myIsInitialised = false;
	private boolean myIsAttached = false;
	private Task myContentLoadTask;
	private boolean myWantSky = true;
	private float myVectorScale = 1;
	private final Point myParallaxRadiusVector = new Point();
	private float myParallaxFocalLength = 1;
	private float myParallaxDistanceToLand = 1;

	public Landscape() {
		// Must be set before any part is added under the root, because add copies the parent's
		// landscape into the new child at that moment.
		myRootPart.myLandscape = this;
	}

	/**
	 * The returned task is already started; callers only listen for its finish.
	 */
	public CompositeTask preload() {
		CompositeTask task = new CompositeTask();
		task.setName("Landscape.preload");
		doContributePreloadTask(task, myYoStage);
		myRootPart.contributePreloadTask(task, myYoStage);
		task.start();
		return task;
	}

	public void init(YoStage stage, LandscapeInfo info) {
		this.stage = stage;
		this.info = info;
		myIsInitialised = true;
		// onInit is dispatched after doInit, so listeners see a landscape whose subclass set-up is
		// done.
		doInit();
		onInit.dispatch(new Event("init"));
	}

	public boolean isInitialised() {
		return myIsInitialised;
	}

	public void attach() {
		myIsAttached = true;
		// Listens to the stage model only while attached; detach removes the listener.
		myYoStage.getModel().onChange.add(onStageModelChange);
		myRootPart.attach();
		// Lays the parts out once, now that their containers are shown.
		invalidate();
	}

	public void detach() {
		// The listener goes first, so no stage change reaches parts while they detach.
		myYoStage.getModel().onChange.remove(onStageModelChange);
		myRootPart.detach();
		myIsAttached = false;
	}

	public void start() {
		myRootPart.start();
	}

	/**
	 * The parts retry their content only once the landscape itself is loaded.
	 */
	public void retryContent() {
		doRetryContent();
		if (myIsInitialised) myRootPart.retryContent();
	}

	/**
	 * Lays the parts out again after their content changed.
	 */
	public void invalidate() {
		myRootPart.reflectParallax();
	}

	public float getLandPointAlpha(float localX, float localY) {
		return doGetLandPointAlpha(localX, localY);
	}

	/**
	 * Keeps the task that loads the content now.
	 */
	public void contentLoadTaskStart(Task task) {
		myContentLoadTask = task;
	}

	public void dispose() {
		// Detaching first removes the listener and the part containers before the parts are
		// disposed.
		if (myIsAttached) detach();
		myRootPart.dispose();
		doDispose();
	}

	protected void doInit() {
	}

	protected void doContributePreloadTask(CompositeTask loadTask, YoStage stage) {
	}

	protected void doRetryContent() {
	}

	protected float doGetLandPointAlpha(float localX, float localY) {
		return 0;
	}

	protected void doDispose() {
	}

	public Point projectShiftAtDistance(float distance) {
		// NaN stands for the land's distance. The shift is the radius vector times focal length
		// over distance: with vector (10, 4), focal length 2 and distance 4, k is 0.5 and the
		// shift is (5, 2).
		float d = Float.isNaN(distance) ? myParallaxDistanceToLand : distance;
		float k = myParallaxFocalLength / d;
		return new Point(myParallaxRadiusVector.x * k, myParallaxRadiusVector.y * k);
	}

	public void setLandParallaxRadiusVector(float x, float y) {
		myParallaxRadiusVector.x = x;
		myParallaxRadiusVector.y = y;
	}

	public void setParallaxFocalLength(float value) {
		myParallaxFocalLength = value;
	}

	public void setParallaxDistanceToLand(float value) {
		myParallaxDistanceToLand = value;
	}

	public ThreadController getThreadController() {
		return RsSystem.getInstance().mainThreadController;
	}

	public YoStage getYoStage() {
		return myYoStage;
	}

	public LandPart getLand() {
		return myLandPart;
	}

	public Container getContainer() {
		return myContainer;
	}

	public void setWantSky(boolean value) {
		myWantSky = value;
	}

	public void setVectorScale(float scale) {
		myVectorScale = scale;
	}

	private final EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The event's data must be a YoStageModelDelta. It reaches every part, each parent
			// before its children.
			myRootPart.stageModelChange((YoStageModelDelta) ((ObjectEvent) e).data);
		}
	};
}
