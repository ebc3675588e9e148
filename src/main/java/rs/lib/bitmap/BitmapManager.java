/*
 * Shares decoded bitmaps between callers by reference counting, keyed by path and source. Each key
 * maps to an Entry holding the request count, the loaded BitmapData and any load task in flight. A
 * caller acquires a reference; if nothing is cached, a BitmapLoadTask is started that reports back
 * through onLoadTaskStart() and onLoadTaskFinish(). When the count falls to zero, the entry is
 * dropped, its pending load is cancelled and its pixels are released. A task that finishes after
 * that releases its own result.
 */
package rs.lib.bitmap;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import rs.lib.Debug;
import rs.lib.RsSystem;

/**
 * Singleton for bitmaps loading and caching and releasing.
 * Synchronized.
 */
public class BitmapManager {

    private Context context;
    private static BitmapManager instance;
    private Map<String, Entry> entries = new HashMap<String, Entry>();

    private BitmapManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Each call replaces the instance, and getInstance() returns null until the first call.
        instance = new BitmapManager(context);
    }

    /**
     * Every call must later be matched by one releaseBitmap() call. Returns null while the bitmap
     * is not loaded yet, but the count still goes up.
     */
    public synchronized BitmapData acquireBitmap(String path, boolean fromAssets) {
        String key = makeKey(path, fromAssets);
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        // The count rises even before any load has started, so a release issued during the load
        // can still bring it to zero and drop the entry.
        entry.requestCount++;
        if (Debug.enabled) {
            Debug.log("requestBitmap(), path=" + path + ", counter=" + entry.requestCount);
        }
        return entry.bitmap;
    }

    public synchronized BitmapData peekBitmap(String path, boolean fromAssets) {
        String key = makeKey(path, fromAssets);
        Entry entry = entries.get(key);
        return entry == null ? null : entry.bitmap;
    }

    public synchronized BitmapLoadTask getLoadTask(String path, boolean fromAssets) {
        String key = makeKey(path, fromAssets);
        Entry entry = entries.get(key);
        return entry == null ? null : entry.loadTask;
    }

    /**
     * If the entry was removed by a release before the task started, the task is not tracked and
     * its result is not cached but released.
     */
    synchronized void onLoadTaskStart(BitmapLoadTask task) {
        String taskKey = makeKey(task.getPath(), task.isFromAssets());
        Entry entry = entries.get(taskKey);
        if(entry == null) {
            Debug.warning("BitmapManager.onLoadTaskStart(), task not found, path=" + task.getPath());
        }
        else {
            entry.loadTask = task;
        }
    }

    synchronized void onLoadTaskFinish(BitmapLoadTask task) {
        // A cancelled task has already released its bitmap in BitmapLoadTask.finish(), so there is
        // nothing to store.
        if(task.isCancelled()) return;
        String taskKey = makeKey(task.getPath(), task.isFromAssets());
        Entry entry = entries.get(taskKey);
        if(entry != null) {
            BitmapData bitmap = task.getBitmap();
            // A failed load leaves in place any bitmap the entry already holds.
            if(bitmap != null) {
                entry.bitmap = bitmap;
            }
            entry.loadTask = null;
        }
        else if(task.getBitmap() != null) {
            // The last release came before this finish, so no one owns the bitmap.
            task.getBitmap().release();
        }
    }

    public synchronized void releaseBitmap(String path, boolean fromAssets) {
        String key = makeKey(path, fromAssets);
        Entry entry = entries.get(key);
        // A release with no matching entry, such as a second release after the count reached zero,
        // is ignored.
        if(entry == null) return;
        if(entry.requestCount < 1) {
            Debug.error("BitmapManager.releaseBitmap(), unexpected requestCount=" + entry.requestCount + ", path=" + path);
            return;
        }
        entry.requestCount--;
        if(Debug.enabled) {
            Debug.log("releaseBitmap(), path=" + path + ", counter=" + entry.requestCount);
        }
        if(entry.requestCount == 0) {
            // canceling loading
            if(entry.loadTask != null) {
                final BitmapLoadTask loadTask = entry.loadTask;
                entry.loadTask = null;
                // Cancellation is posted to the system thread controller instead of running here.
                // entry.loadTask is cleared at once, so getLoadTask() stops returning the doomed
                // task immediately.
                RsSystem.getInstance().threadController.post(new Runnable() {
                    public void run() {
                        loadTask.cancel();
                    }
                });
            }

            // working with bitmap
            if(entry.bitmap != null) {
                boolean debug = Debug.enabled;
                entry.bitmap.release();

                if(debug) {
                    Debug.log(	"bitmap released " +
                            entry.bitmap.getWidth() + "x"
                            + entry.bitmap.getHeight() + ", "
                            + entry.bitmap.getWidth() * entry.bitmap.getHeight() * 4 / 1000 / 1000 +
                            " MB, path=" + path);
                }
                entry.bitmap = null;
            }
            // Once the entry is removed, a later acquire starts again from a count of zero and
            // needs a fresh load.
            entries.remove(key);
        }
    }

    static int logCounter = 0;
    public void logEntries() {
        // Logs only on every 200th call, starting with the first: calls 1, 201, 401 and so on.
        if(logCounter % 200 == 0) {
            StringBuilder sb = new StringBuilder();
            for(Map.Entry<String, Entry> item : entries.entrySet()) {
                Entry entry = item.getValue();
                sb.append(item.getKey() + "(" + entry.requestCount + ") ");
            }
            Debug.log(sb.toString());
        }

        logCounter++;
    }

    public Context getContext() {
        return context;
    }

    public static BitmapManager getInstance() {
        return instance;
    }

    public static String makeKey(String path, boolean fromAssets) {
        // The prefix keeps an asset and a file with the same path apart: "assets:a.png" versus
        // "a.png".
        return fromAssets ? ("assets:" + path) : path;
    }

    private static class Entry {
        public BitmapLoadTask loadTask = null;
        public BitmapData bitmap = null;
        public int requestCount = 0;
    }
}
