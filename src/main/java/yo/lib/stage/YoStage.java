package yo.lib.stage;

import rs.lib.display.Container;
import rs.lib.display.DisplayObject;
import rs.lib.display.HitTest;
import rs.lib.gl.Renderer;
import yo.lib.stage.model.YoStageModel;

/**
 * The stage a landscape is shown on: its renderer and its model (light).
 */
public class YoStage {
	private final Renderer myRenderer = new Renderer();
	private final YoStageModel myModel = new YoStageModel();

	public Renderer getRenderer() {
		return myRenderer;
	}

	public YoStageModel getModel() {
		return myModel;
	}

	/**
	 * x and y are in the container's own coordinates.
	 */
	public void hitTest(Container container, float x, float y, HitTest.Callback callback) {
		for (DisplayObject child : container.getChildren()) {
			HitTest.hitTest(child, x, y, callback);
		}
	}
}
