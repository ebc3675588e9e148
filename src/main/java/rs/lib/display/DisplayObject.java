package rs.lib.display;

import rs.lib.color.ColorTransform;

/**
 * Something on the stage: a position, a rotation in radians about its origin and a color
 * transform, inside at most one Container. The renderer draws it; hit tests read its pixels.
 */
public class DisplayObject {
	/**
	 * Set only by Container, which keeps it in step with its child list.
	 */
	Container parent;
	private float myX;
	private float myY;
	private float myRotation;
	private float[] myColorTransform;

	public float getX() {
		return myX;
	}

	public void setX(float x) {
		myX = x;
	}

	public float getY() {
		return myY;
	}

	public void setY(float y) {
		myY = y;
	}

	public float getRotation() {
		return myRotation;
	}

	public void setRotation(float radians) {
		myRotation = radians;
	}

	/**
	 * The object's own transform, made on first request; change it, then call
	 * updateColorTransform().
	 */
	public float[] requestColorTransform() {
		// Made on first request as the identity {1, 1, 1, 1}. Later calls return the same array.
		if (myColorTransform == null) myColorTransform = ColorTransform.create();
		return myColorTransform;
	}

	/**
	 * The renderer reads the transform when it draws, so nothing is copied here.
	 */
	public void updateColorTransform() {
	}

	/**
	 * The pixels a hit test reads, in the object's own coordinates; null for an object without
	 * pixels.
	 */
	public PixelBuffer getPixelBuffer() {
		// Subclasses with pixels override this. HitTest skips an object that gives null.
		return null;
	}

	public void dispose() {
		// Only detaches. An object without a parent is left as it is.
		if (parent != null) parent.removeChild(this);
	}
}
