package yo.lib.stage.model;

import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;

/**
 * What the stage shows apart from the landscape: the light. A change dispatches onChange with a
 * YoStageModelDelta.
 */
public class YoStageModel {
	/**
	 * This is an inner class so that its setters can dispatch through the outer model's onChange.
	 */
	public class Light {
		private int myAmbientLightColor = 0xffffff;

		public int getAmbientLightColor() {
			return myAmbientLightColor;
		}

		public void setAmbientLightColor(int color) {
			myAmbientLightColor = color;
			// The change is dispatched even when the color is the same as before.
			YoStageModelDelta delta = new YoStageModelDelta();
			delta.light = true;
			onChange.dispatch(new ObjectEvent("change", delta));
		}
	}

	public final Signal onChange = new Signal();
	public final Light light = new Light();
}
