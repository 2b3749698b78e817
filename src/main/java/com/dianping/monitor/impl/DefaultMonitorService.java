package com.dianping.monitor.impl;

import android.content.Context;

import com.dianping.monitor.MonitorService;
import com.dianping.util.Log;

/**
 * Monitor service of this build: no monitoring server is known, so page views are only logged,
 * there are no remote commands and flush() does nothing.
 */
public class DefaultMonitorService implements MonitorService {

    private static final String TAG = "monitor";

    public DefaultMonitorService(Context context) {
    }

    @Override
    public void pv(long p0, String p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        Log.d(TAG, "pv " + p0 + " " + p1 + " " + p2 + " " + p3 + " " + p4 + " " + p5 + " " + p6 + " " + p7);
    }

    /**
     * No commands exist; always null.
     */
    @Override
    public String getCommand(String p0) {
        return null;
    }

    @Override
    public void flush() {
    }
}
