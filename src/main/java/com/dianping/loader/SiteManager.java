package com.dianping.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dianping.loader.model.FileSpec;
import com.dianping.loader.model.SiteSpec;
import com.dianping.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the site description of the plug-in loader, one per app. Nothing in this build serves
 * plug-in sites, so a start only reads a local descriptor, files/repo/site.json
 * ({"id":..,"version":..,"files":[{"id":..,"md5":..,"deps":[..]}]}), and ends in DONE (site()
 * holds what was read, or null when there is no descriptor) or FAILED (unreadable descriptor).
 * State names are interned constants, so callers may compare them with ==. Listeners are told of
 * every change on the main thread.
 */
public class SiteManager {

    /**
     * Not started.
     */
    public static final String NONE = "NONE";
    /**
     * Loading.
     */
    public static final String RUNNING = "RUNNING";
    /**
     * Loaded; site() may still be null when no descriptor exists.
     */
    public static final String DONE = "DONE";
    /**
     * The descriptor could not be read.
     */
    public static final String FAILED = "FAILED";

    private static final String TAG = "SiteManager";

    /**
     * Called on the main thread with the new state.
     */
    public interface StatusChangeListener {
        void onStatusChanged(String state);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StatusChangeListener> listeners = new ArrayList<StatusChangeListener>();
    private volatile String state = NONE;
    private volatile SiteSpec site;

    public SiteManager(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /**
     * One of NONE, RUNNING, DONE, FAILED.
     */
    public String state() {
        return state;
    }

    /**
     * The site read by the last start, or null.
     */
    public SiteSpec site() {
        return site;
    }

    /**
     * The descriptor file a start reads.
     */
    private File descriptorFile() {
        return new File(new File(context.getFilesDir(), "repo"), "site.json");
    }

    /**
     * Loads the descriptor on a background thread after delay milliseconds. Does nothing while
     * running.
     */
    public synchronized void start(final long delay) {
        if (state == RUNNING) {
            return;
        }
        setState(RUNNING);
        Thread t = new Thread("SiteManager") {
            @Override
            public void run() {
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        // go on
                    }
                }
                String result;
                SiteSpec loaded = null;
                try {
                    loaded = read(descriptorFile());
                    result = DONE;
                    Log.i(TAG, loaded == null ? "no site descriptor" : "site " + loaded);
                } catch (Exception e) {
                    Log.w(TAG, "unable to read site descriptor", e);
                    result = FAILED;
                }
                final SiteSpec s = loaded;
                final String r = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        site = s;
                        setState(r);
                    }
                });
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public void addListener(StatusChangeListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(StatusChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void setState(final String newState) {
        state = newState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                StatusChangeListener[] copy;
                synchronized (listeners) {
                    copy = listeners.toArray(new StatusChangeListener[listeners.size()]);
                }
                for (StatusChangeListener l : copy) {
                    l.onStatusChanged(newState);
                }
            }
        });
    }

    /**
     * The site in the file, or null when the file does not exist.
     */
    static SiteSpec read(File file) throws Exception {
        if (!file.isFile()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(out.toByteArray(), "UTF-8"));
        JSONArray arr = json.optJSONArray("files");
        FileSpec[] files = new FileSpec[arr == null ? 0 : arr.length()];
        for (int i = 0; i < files.length; i++) {
            JSONObject f = arr.getJSONObject(i);
            JSONArray d = f.optJSONArray("deps");
            String[] deps = null;
            if (d != null) {
                deps = new String[d.length()];
                for (int j = 0; j < deps.length; j++) {
                    deps[j] = d.getString(j);
                }
            }
            files[i] = new FileSpec(f.getString("id"), f.optString("md5", ""), deps);
        }
        return new SiteSpec(json.getString("id"), json.has("version") ? json.getString("version") : null, files);
    }
}
