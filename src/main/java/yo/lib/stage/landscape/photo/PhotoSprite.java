package yo.lib.stage.landscape.photo;

import rs.lib.display.DisplayObject;
import rs.lib.display.PixelBuffer;
import rs.lib.display.Texture;
import yo.lib.stage.landscape.DepthInfo;
import yo.lib.stage.model.YoStageModel;

/**
 * The photo of a landscape on the stage, lit by the stage model; with a depth texture where the
 * landscape has depth.
 */
public class PhotoSprite extends DisplayObject {
	private final YoStageModel myStageModel;
	private final DepthInfo myDepthInfo;
	private final Texture myTexture;
	private final Texture myDepthTexture;

	/**
	 * The sprite keeps the stage model and the depth info as given; the depth texture may stand
	 * for a landscape with depth.
	 */
	public PhotoSprite(YoStageModel stageModel, DepthInfo depthInfo, Texture texture, Texture depthTexture) {
		myStageModel = stageModel;
		myDepthInfo = depthInfo;
		myTexture = texture;
		myDepthTexture = depthTexture;
	}

	@Override
	public PixelBuffer getPixelBuffer() {
		// Only the photo texture's pixels are returned; the depth texture takes no part here.
		return myTexture.getPixelBuffer();
	}
}
