/*
 * Flags that tell onChange listeners which parts of the stage model changed.
 */
package yo.lib.stage.model;

public class YoStageModelDelta {
	public boolean all = false;
	public boolean light = false;
}
