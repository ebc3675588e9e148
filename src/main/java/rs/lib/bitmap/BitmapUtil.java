/*
 * Helpers for Android bitmaps: one captures a rectangle of the current OpenGL framebuffer as an
 * ARGB_8888 Bitmap, the other rotates a bitmap by a given number of degrees.
 */
package rs.lib.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import rs.lib.Debug;
import rs.lib.util.MemoryUtil;

public class BitmapUtil {

    public static Bitmap readPixelsToBitmap(int x, int y, int w, int h) {
        // Four bytes per pixel, matching the RGBA unsigned-byte format requested from
        // glReadPixels.
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

        // OpenGL rows start at the bottom of the framebuffer while a Bitmap's rows start at the
        // top, so the rows are reversed before copying.
        flipBufferVertically(buf, w, h);

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buf);
        buf.clear();

        return bmp;
    }

    private static void flipBufferVertically(ByteBuffer buf, int w, int h) {
        byte[] tmp = new byte[w * 4]; // 4 bytes for each pixel

        for (int i = 0; i < h/2; i++)
        {
            buf.get(tmp);
            System.arraycopy(buf.array(), buf.limit()-buf.position(), buf.array(), buf.position()-w*4, w*4);
            System.arraycopy(tmp, 0, buf.array(), buf.limit()-buf.position(), w*4);
        }

        buf.rewind();
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.setRotate(degrees);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, false);

            Debug.log("rotateBitmap(), before recycle(), availableMb=" + MemoryUtil.getAvailableMb() + ", width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());
            // createBitmap() may return the same object, which must then not be recycled.
            if (newBitmap != bitmap) {
                bitmap.recycle();
            }
            Debug.log("rotateBitmap(), after recycle(), availableMb=" + MemoryUtil.getAvailableMb());

            return newBitmap;
        }

        // Zero degrees returns the input itself rather than a copy.
        return bitmap;
    }
}
