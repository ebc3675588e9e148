package yo.lib.stage.landscape;

/**
 * Marks a landscape whose photo has a depth map (depth_map.png).
 */
public class DepthInfo {
}
