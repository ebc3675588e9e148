/*
 * Loads one bitmap on a new background thread and hands the result back on the task's own thread,
 * where BitmapManager and then the task's finish listeners read it. doStart() registers the task
 * with the manager and launches a LoadRunnable. That runnable decodes asset PNGs with a native
 * decoder and everything else with Android's BitmapFactory, then posts finish() to
 * myThreadController. finish() releases the pixels of a cancelled task; otherwise it keeps them in
 * the bitmap field only while the manager and the listeners read them.
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;

import rs.lib.Debug;
import rs.lib.RsError;
import rs.lib.gl.TextureUtil;
import rs.lib.task.Task;
import rs.lib.util.ThrowableUtil;

public class BitmapLoadTask extends Task {
    /**
     * When false, asset PNGs also go through BitmapFactory.
     */
    public static boolean useFastPngDecode = true;
    private BitmapData bitmap;
    private String path;
    private LoadRunnable loadRunnable;
    private boolean fromAssets;

    static {
        // Provides the native load() used by decodePng().
        System.loadLibrary("rslib");
    }

    public BitmapLoadTask(String path, boolean fromAssets) {
        super();
        this.path = path;
        this.fromAssets = fromAssets;
        setName(path);
    }

    @Override
    protected void doStart() {
        // The manager supplies the Context for asset access and tracks the task, so it must have
        // been initialized first.
        if (BitmapManager.getInstance() == null) {
            String errorMsg = "BitmapManager is not initialized yet";
            errorFinish(new RsError("error", errorMsg));
            return;
        }
        BitmapManager.getInstance().onLoadTaskStart(this);
        AssetManager manager = BitmapManager.getInstance().getContext().getAssets();
        loadRunnable = new LoadRunnable(manager, path);
        // threadsRunning is decremented again in finish(), and both counters appear in the error
        // message below.
        Debug.threadsTotal++;
        Debug.threadsRunning++;
        try {
            new Thread(loadRunnable).start();
        } catch(OutOfMemoryError e) {
            // Starting a thread can fail with OutOfMemoryError when too many are alive, so it is
            // rethrown with the current counters.
            throw new RuntimeException("Looks like too many download threads, running=" + Debug.threadsRunning + ", total=" + Debug.threadsTotal + "\ncaused by " + ThrowableUtil.getStackTraceString(e));
        }
    }

    private class LoadRunnable implements Runnable {
        private AssetManager assets;
        private String path;
        private BitmapData result;

        public LoadRunnable(AssetManager assets, String path) {
            this.assets = assets;
            this.path = path;
        }

        @Override
        public void run() {
            boolean isPng = path.endsWith(".png");
            // The fast path reads through the AssetManager, so it is for assets only.
            if(useFastPngDecode && isPng && fromAssets) {
                result = decodePng();
            }
            else {
                result = decodeBitmap();
            }

            // finish on the task's thread
            myThreadController.post(new Runnable() {
                @Override
                public void run() {
                    // The decoders report failure by returning null, and a null result becomes
                    // this generic error.
                    RsError error = result == null ? new RsError("error", "Unknown error") : null;
                    finish(result, error);
                }
            });
        }

        private BitmapData decodeBitmap() {
            Bitmap bitmap = null;
            BitmapData data = null;
            try {
                if(BitmapLoadTask.this.fromAssets) {
                    try (InputStream stream = assets.open(path)) {
                        bitmap = BitmapFactory.decodeStream(stream);
                    }
                }
                else {
                    bitmap = BitmapFactory.decodeFile(path);
                }
                if (bitmap == null) {
                    return null;
                }
                data = TextureUtil.toBitmapData(bitmap);
                bitmap.recycle();
            }
            catch(IOException e) {
                Debug.logException("bitmap not found, path: \"" + path + "\"", e);
                data = null;
            }
            catch(OutOfMemoryError e) {
                Debug.error("bitmap load error, path=" + path + ", e...\n" + e.getMessage());
                data = null;
            }

            return data;
        }

        private BitmapData decodePng() {
            BitmapData result = null;

            // A PNG begins with an 8-byte signature, then the IHDR chunk's 4-byte length and
            // 4-byte type, so bytes 16-23 hold the big-endian width and height.
            byte[] header = new byte[24];

            InputStream stream = null;
            boolean failed = false;
            try {
                stream = assets.open(path);
                stream.read(header, 0, header.length);
            }
            catch(IOException e) {
                failed = true;
                Debug.error("PNG load error, path=" + path + ", e...\n" + e.getMessage());
            }
            finally {
                if (stream != null) {
                    try {
                        stream.close();
                    }
                    catch (IOException e) {
                        Debug.error("PNG load error, path=" + path + ", e...\n" + e.getMessage());
                    }
                }
            }

            if(!failed) {
                // width and height from the PNG IHDR chunk
                int w = ((header[16] & 0xff) << 24) | ((header[17] & 0xff) << 16) | ((header[18] & 0xff) << 8) | (header[19] & 0xff);
                int h = ((header[20] & 0xff) << 24) | ((header[21] & 0xff) << 16) | ((header[22] & 0xff) << 8) | (header[23] & 0xff);
                try {
                    result = BitmapData.allocate(w,h);
                }
                catch(OutOfMemoryError e) {
                    Debug.error("PNG load error, path=" + path + ", e...\n" + e.getMessage());
                    // run() reports this null result as the generic error.
                    return result;
                }
                // The native call receives the AssetManager and the path, and writes into the
                // pixel buffer allocated above.
                load(assets, result.getPixels(), path);
            }
            return result;
        }
    }

    private static native void load(AssetManager assets, IntBuffer pixels, String path);

    /**
     * Runs on the task's thread. A cancelled task's pixels belong to nobody, so they are released
     * here; the manager ignores cancelled tasks and only learns that the task ended.
     */
    private void finish(BitmapData bitmap, RsError error) {
        Debug.threadsRunning--;
        if (myIsCancelled) {
            if(bitmap != null) {
                bitmap.release();
                if(Debug.enabled) {
                    Debug.log(	"bitmap released " +
                            bitmap.getWidth() + "x"
                            + bitmap.getHeight() + ", "
                            + bitmap.getWidth() * bitmap.getHeight() * 4 / 1000 / 1000 +
                            " MB, path=" + path);
                }
                bitmap = null;
            }
            this.bitmap = bitmap;
            BitmapManager.getInstance().onLoadTaskFinish(this);
        }
        else {
            // The bitmap must be set before onLoadTaskFinish(), which reads it through getBitmap()
            // to store it in the manager's entry.
            this.bitmap = bitmap;
            BitmapManager.getInstance().onLoadTaskFinish(this);
            if (bitmap == null) {
                errorFinish(error);
            } else {
                done();
                // This is cleared only after done(), because finish listeners read getBitmap()
                // during that call; after that the manager either holds the bitmap or has released
                // it.
                this.bitmap = null;
            }
        }
    }

    public String getPath() {
        return path;
    }

    public boolean isFromAssets() {
        return fromAssets;
    }

    public BitmapData getBitmap() {
        return bitmap;
    }
}
