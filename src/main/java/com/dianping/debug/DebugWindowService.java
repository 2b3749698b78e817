package com.dianping.debug;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dianping.util.Log;

/**
 * Runs while a debug build is in the foreground (AMApplication starts it when the app comes to
 * the foreground and stops it when the app goes to the background). It shows no window in this
 * build: floating windows need the overlay permission, which the app does not ask for. isRunning()
 * tells whether it is up.
 */
public class DebugWindowService extends Service {

    private static final String TAG = "debug";

    private static volatile boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        Log.i(TAG, "debug window service started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        Log.i(TAG, "debug window service stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
