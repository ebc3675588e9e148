/*
 * A Picasso transformation that draws the picture through a clamped bitmap shader into a rounded
 * rectangle on a new transparent bitmap of the same size.
 */
package yo.lib.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of a picture by radius pixels, inside a margin.
 */
public class RoundedTransformation implements Transformation {
	private final int myRadius;
	private final int myMargin;

	public RoundedTransformation(int radius, int margin) {
		myRadius = radius;
		myMargin = margin;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// The rectangle is inset by the margin on each side. A 100x80 source with margin 4 fills
		// the rectangle from (4,4) to (96,76) and leaves the border transparent.
		canvas.drawRoundRect(new RectF(myMargin, myMargin, source.getWidth() - myMargin, source.getHeight() - myMargin), myRadius, myRadius, paint);
		if (source != output) source.recycle();
		return output;
	}

	@Override
	public String key() {
		// Picasso caches results by this key, so the key must change whenever radius or margin
		// changes.
		return "rounded(radius=" + myRadius + ", margin=" + myMargin + ")";
	}
}
