/*
 * A display object holding a width and height as plain stored values, zero until set.
 */
package rs.lib.display;

public class SizedDisplayObject extends DisplayObject {
	private float myWidth;
	private float myHeight;

	public float getWidth() {
		return myWidth;
	}

	public void setWidth(float width) {
		myWidth = width;
	}

	public float getHeight() {
		return myHeight;
	}

	public void setHeight(float height) {
		myHeight = height;
	}
}
