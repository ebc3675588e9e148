package rs.lib.color;

/**
 * A color transform: red, green, blue and alpha multipliers, each 0 to 1.
 */
public class ColorTransform {
	public static final int ALPHA = 3;

	public static float[] create() {
		return new float[] {1, 1, 1, 1};
	}

	/**
	 * The color's own alpha byte is ignored; alpha comes from the parameter. For example, 0xff8000
	 * gives 1, about 0.502 and 0.
	 */
	public static void setColorAndAlpha(float[] transform, int color, float alpha) {
		transform[0] = ((color >> 16) & 0xff) / 255f;
		transform[1] = ((color >> 8) & 0xff) / 255f;
		transform[2] = (color & 0xff) / 255f;
		transform[ALPHA] = alpha;
	}
}
