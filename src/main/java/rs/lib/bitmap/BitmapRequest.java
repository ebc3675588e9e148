/*
 * Obtains a shared bitmap for one caller through BitmapManager. doStart() takes a reference and
 * completes at once when the bitmap is cached. Otherwise, on the system thread, it joins the load
 * already in flight for the same key, finishes if the bitmap arrived meanwhile, or starts a new
 * BitmapLoadTask. loadFinishListener carries the load's result back to this task's thread. The
 * reference stays held until releaseBitmap() or cancellation gives it back.
 */
package rs.lib.bitmap;

import rs.lib.RsError;
import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

public class BitmapRequest extends Task {
    private String path;
    private BitmapData bitmap;
    private BitmapLoadTask loadTask;
    private boolean fromAssets;

    public BitmapRequest(String path, boolean fromAssets) {
        super();
        this.path = path;
        this.fromAssets = fromAssets;
    }

    @Override
    protected void doStart() {
        // This reference must be matched by releaseBitmap() or by doCancel(), even when the load
        // fails.
        this.bitmap = BitmapManager.getInstance().acquireBitmap(path, fromAssets);
        if(bitmap != null) {
            done();
            return;
        }

        RsSystem.getInstance().threadController.post(new Runnable() {
            public void run() {
                final BitmapLoadTask currentTask = BitmapManager.getInstance().getLoadTask(path, fromAssets);
                if(currentTask != null) {
                    // task is in progress
                    currentTask.onFinishSignal.add(loadFinishListener);
                    return;
                }

                // Checked again because a load may have finished between acquireBitmap() and this
                // post.
                bitmap = BitmapManager.getInstance().peekBitmap(path, fromAssets);
                if(bitmap != null) {
                    myThreadController.post(new Runnable() {
                        public void run() {
                            done();
                        }
                    });
                    return;
                }

                final BitmapLoadTask loadTask = new BitmapLoadTask(path, fromAssets);
                loadTask.onFinishSignal.add(loadFinishListener);
                BitmapRequest.this.loadTask = loadTask;
                loadTask.start();
            }
        });
    }

    @Override
    protected void doCancel() {
        // Gives back the reference taken in doStart(); if it was the last one, the manager also
        // cancels the shared load. The load is not cancelled here: other requests may share it.
        BitmapManager.getInstance().releaseBitmap(path, fromAssets);
    }

    private EventListener loadFinishListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            final BitmapLoadTask task = (BitmapLoadTask) ((TaskEvent)e).getTask();
            task.onFinishSignal.remove(this);
            // The manager cancels a load only when its last reference is released, and such a load
            // carries no bitmap.
            if (task.isCancelled()) {
                return;
            }
            // Read here, during the finish event, because BitmapLoadTask clears its bitmap right
            // after done().
            final BitmapData loaded = task.getBitmap();
            final RsError error = task.getError();

            if (myThreadController.isDisposed()) {
                return;
            }

            myThreadController.invoke(new Runnable(){
                public void run() {
                    loadTask = null;
                    bitmap = loaded;
                    if (error != null) {
                        errorFinish(error);
                        return;
                    }

                    if (loaded == null) {
                        throw new RuntimeException("bitmap missing, myPath=" + path);
                    }

                    if (myIsCancelled) {
                        return;
                    }

                    done();
                }
            });
        }
    };

    public BitmapData getBitmap() {
        return bitmap;
    }

    /**
     * Gives back the reference taken in doStart(). Once the count reaches zero the manager
     * releases the pixels, so the bitmap must not be used afterwards.
     */
    public void releaseBitmap() {
        BitmapManager.getInstance().releaseBitmap(path, fromAssets);
        bitmap = null;
    }

    @Override
    public String toString() {
        return super.toString() + ", myPath=" + path;
    }
}
