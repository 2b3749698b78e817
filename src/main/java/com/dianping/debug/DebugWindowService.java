package com.dianping.debug;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.dianping.util.Log;

/**
 * Runs while a debug build is in the foreground (AMApplication starts it when the app comes to
 * the foreground and stops it when the app goes to the background; the feedback screen's headset
 * trick starts it too). While it runs, DebugWindowManager shows the small window, refreshed each
 * second with the heap use, and the GA window with the last statistics events; both go when it
 * stops. The windows need the overlay permission; without it only the service runs.
 * isRunning() tells whether it is up.
 */
public class DebugWindowService extends Service {

    private static final String TAG = "debug";
    private static final long REFRESH_MILLIS = 1000;

    private static volatile boolean running;

    private final Handler handler = new Handler();
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            Runtime rt = Runtime.getRuntime();
            long used = rt.totalMemory() - rt.freeMemory();
            DebugWindowManager.updateSmallWindow(used * 100 / rt.maxMemory() + "%");
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        DebugWindowManager.createSmallWindow(this);
        DebugWindowManager.createGAWindow(this);
        refresh.run();
        Log.i(TAG, "debug window service started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(refresh);
        DebugWindowManager.removeAll(this);
        running = false;
        Log.i(TAG, "debug window service stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
