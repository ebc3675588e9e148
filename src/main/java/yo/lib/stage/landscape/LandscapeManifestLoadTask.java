/*
 * Loads a landscape manifest on a background thread from a file URI that points either to an
 * unpacked directory, read through its landscape.ywlj file, or to a zip archive, read through its
 * first entry whose name ends in ywlj. The parsed manifest is stored in myResult, then
 * loadFinished hands onLoadFinish to myThreadController, which calls errorFinish or done unless
 * the task was cancelled.
 */
package yo.lib.stage.landscape;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

import rs.lib.Debug;
import rs.lib.RsError;
import rs.lib.task.Task;
import rs.lib.util.ThrowableUtil;

import yo.lib.utils.IoUtils;

public class LandscapeManifestLoadTask extends Task {
    private LandscapeManifest myResult;

    private final Uri myUrl;

    public LandscapeManifestLoadTask( Uri url ) {
        if (url == null) {
            throw new RuntimeException("url is null");
        }
        myUrl = url;
    }

    protected void doStart() {
        // These counters are raised before the thread starts and threadsRunning is lowered in
        // onLoadFinish, so each handled exit of load calls loadFinished.
        Debug.threadsTotal ++;
        Debug.threadsRunning ++;
        try {
            new Thread(new Runnable() {
                public void run() {
                    load();
                }
            }).start();
        } catch (OutOfMemoryError e) {
            // Thread creation can fail with OutOfMemoryError when too many threads exist, so the
            // running and total counts are added to the message.
            throw new RuntimeException("Looks like too many download threads, running=" + Debug.threadsRunning + ", total=" + Debug.threadsTotal +"\ncaused by " +  ThrowableUtil.getStackTraceString(e));
        }
    }

    private void load() {
        InputStream is = null;
        try {
            String scheme = myUrl.getScheme();
            // Only file URIs are read; a content or http URI ends the task with an error here.
            if (!"file".equals(scheme)){
                loadFinished(new RsError("error", "Unexpected scheme \"" + scheme + "\"" + "\nurl: \"" + myUrl + "\""));
                return;
            }

            String path = myUrl.getPath();
            File file = new File(path);
            LandscapeManifest lp = null;
            if (file.isDirectory()) {
                // unpacked landscape, the info file is read directly
                File f = new File(path, "landscape.ywlj");
                is = new FileInputStream(f);
                lp = LandscapeManifest.loadJson(myUrl.toString(), is);
            } else {
                // regular zip
                is = new FileInputStream(file);

                // The zip reader replaces is so the finally block closes the outer stream.
                ZipInputStream zis = new ZipInputStream(is);
                is = zis;
                do {
                    ZipEntry ze = zis.getNextEntry();
                    if (ze == null) {
                        break;
                    }
                    String name = ze.getName();
                    // The first matching entry is parsed and the loop stops without closeEntry, so
                    // loadJson reads that entry's bytes directly from zis.
                    if (name.endsWith("ywlj")){
                        // INFO file entry
                        lp = LandscapeManifest.loadJson(myUrl.toString(), zis);

                        break;
                    }
                    zis.closeEntry();
                } while (true);

                // A zip with no ywlj entry ends here, since lp keeps its null value.
                if (lp == null){
                    loadFinished(new RsError("error", "Missing info zip entry"));
                    return;
                }
            }

            // Set only after parsing succeeds, so on any error path myResult stays null.
            myResult = lp;

        } catch (IOException e) {
            loadFinished(new RsError(e));
            return;
        } catch (JSONException e) {
            loadFinished(new RsError(e));
            return;
        } finally {
            // For a zip this closes the zip reader, which ends its inflater and closes the file.
            IoUtils.closeSilently(is);
        }

        loadFinished(null);
    }

    private void loadFinished(final RsError error) {
        myThreadController.invoke(new Runnable() {
            public void run() {
                onLoadFinish(error);
            }
        });
    }

    private void onLoadFinish(RsError error) {
        Debug.threadsRunning --;
        // A cancelled task still lowers the running count but reports neither error nor success.
        if (myIsCancelled) {
            return;
        }

        if (error != null){
            errorFinish(error);
        } else {
            done();
        }
    }

    /**
     * Result is available when task is finished
     */
    public LandscapeManifest getResult() {
        // Null until a load has succeeded.
        return myResult;
    }

    public Uri getUrl() {
        return myUrl;
    }
}
