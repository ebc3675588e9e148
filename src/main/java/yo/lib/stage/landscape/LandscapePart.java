/*
 * Parts form a tree under the landscape's root part. The landscape calls the package-private steps
 * on the root, and each step recurses. Init, preload, attach, start, stage-model change, parallax
 * and retry run a part before its children. Detach and dispose run the children first, so a parent
 * is set up before, and torn down after, the parts it holds.
 */
package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.display.Container;
import rs.lib.task.CompositeTask;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A part of a landscape, with parts of its own. Each step of the landscape's life (init,
 * preload, attach, start, stage-model change, parallax, retry, dispose) runs the part's do...()
 * hook, then its children's. An attached part shows its content container in the landscape.
 */
public class LandscapePart {
	protected final String myId;
	/**
	 * Set by add from the parent, or by the Landscape constructor for the root. Add a part to its
	 * parent only once the parent has its landscape, because children added earlier keep a null
	 * one.
	 */
	protected Landscape myLandscape;
	/**
	 * Null until init, which sets it to the model of the landscape's stage.
	 */
	protected YoStageModel stageModel;
	protected boolean myIsAttached = false;
	private final ArrayList<LandscapePart> myChildren = new ArrayList<LandscapePart>();
	private final Container myContentContainer = new Container();
	private float myWidth;
	private float myHeight;
	private float mySkyHorizonLevel;

	public LandscapePart(String id) {
		myId = id;
	}

	public void add(LandscapePart part) {
		part.myLandscape = myLandscape;
		myChildren.add(part);
	}

	public void init() {
		// Needs the landscape's stage, so init must come after the landscape has one.
		stageModel = myLandscape.getYoStage().getModel();
		doInit();
		for (LandscapePart part : myChildren) part.init();
	}

	void contributePreloadTask(CompositeTask loadTask, YoStage stage) {
		doContributePreloadTask(loadTask, stage);
		for (LandscapePart part : myChildren) part.contributePreloadTask(loadTask, stage);
	}

	void attach() {
		myIsAttached = true;
		doAttach();
		for (LandscapePart part : myChildren) part.attach();
	}

	void detach() {
		for (LandscapePart part : myChildren) part.detach();
		doDetach();
		// The flag is cleared last, after the children and this part's hook have detached.
		myIsAttached = false;
	}

	void start() {
		doStart();
		for (LandscapePart part : myChildren) part.start();
	}

	void stageModelChange(YoStageModelDelta delta) {
		doStageModelChange(delta);
		for (LandscapePart part : myChildren) part.stageModelChange(delta);
	}

	void reflectParallax() {
		doReflectParallax();
		for (LandscapePart part : myChildren) part.reflectParallax();
	}

	void retryContent() {
		doRetryContent();
		for (LandscapePart part : myChildren) part.retryContent();
	}

	void dispose() {
		for (LandscapePart part : myChildren) part.dispose();
		doDispose();
	}

	protected void doInit() {
	}

	protected void doContributePreloadTask(CompositeTask loadTask, YoStage stage) {
	}

	protected void doAttach() {
		// A subclass that overrides this without calling it leaves its content out of the
		// landscape's container.
		myLandscape.getContainer().addChild(myContentContainer);
	}

	protected void doDetach() {
		myLandscape.getContainer().removeChild(myContentContainer);
	}

	protected void doStart() {
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	}

	protected void doReflectParallax() {
	}

	protected void doRetryContent() {
	}

	protected void doDispose() {
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	public Container getContentContainer() {
		return myContentContainer;
	}

	public void setSize(float width, float height) {
		myWidth = width;
		myHeight = height;
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	public float getSkyHorizonLevel() {
		return mySkyHorizonLevel;
	}

	public void setSkyHorizonLevel(float level) {
		mySkyHorizonLevel = level;
	}
}
