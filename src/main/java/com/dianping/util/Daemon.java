package com.dianping.util;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * One shared background thread for small jobs that must not run on the main thread.
 */
public class Daemon {

    private static HandlerThread thread;

    private Daemon() {
    }

    /**
     * The looper of the shared background thread, started on first use.
     */
    public static synchronized Looper looper() {
        if (thread == null) {
            thread = new HandlerThread("daemon");
            thread.setDaemon(true);
            thread.start();
        }
        return thread.getLooper();
    }
}
