package rs.lib.display;

/**
 * Finds the pixels under a point: the point is taken into each object's own coordinates (less
 * its position, turned back by its rotation), and every object with pixels there is reported.
 */
public class HitTest {
	public static abstract class Callback {
		public abstract void process(PixelBuffer pixels, int x, int y);
	}

	/**
	 * x and y are in the coordinates of the object's parent.
	 */
	public static void hitTest(DisplayObject object, float x, float y, Callback callback) {
		// Undoing the object's rotation means turning the point by the negative angle.
		double angle = -object.getRotation();
		float dx = x - object.getX();
		float dy = y - object.getY();
		// For example, rotation pi/2 and a point 10 below the origin (dx 0, dy 10) give local (10,
		// 0).
		float localX = (float) (dx * Math.cos(angle) - dy * Math.sin(angle));
		float localY = (float) (dx * Math.sin(angle) + dy * Math.cos(angle));
		if (object instanceof Container) {
			// Every child is visited in list order, and each hit is reported, not only the
			// topmost.
			for (DisplayObject child : ((Container) object).getChildren()) {
				hitTest(child, localX, localY, callback);
			}
			return;
		}
		PixelBuffer pixels = object.getPixelBuffer();
		if (pixels == null) return;
		// The bias keeps a point that rounding leaves just under a whole pixel on that pixel:
		// 4.99997 reads as pixel 5.
		int px = (int) Math.floor(localX + 1e-4);
		int py = (int) Math.floor(localY + 1e-4);
		if (px >= 0 && py >= 0 && px < pixels.getWidth() && py < pixels.getHeight()) {
			callback.process(pixels, px, py);
		}
	}
}
