/*
 * A mutable 2D point whose coordinates start at zero.
 */
package rs.lib.display;

public class Point {
	public float x;
	public float y;

	public Point() {
	}

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
