package com.dianping.statistics.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dianping.app.Environment;
import com.dianping.debug.DebugWindowGAView;
import com.dianping.statistics.StatisticsService;
import com.dianping.util.Log;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps records and events in memory and logs them. No upload target is known in this build, so
 * nothing is sent: flush() only logs and drops the pending entries. uploadUrl is kept for the
 * debug panel. At most MAX_PENDING entries wait. Events also go to Google Analytics through
 * GoogleAnalyticsHandler and, in debug builds, to the debug GA window (DebugWindowGAView).
 */
public class MyStatisticsService implements StatisticsService {

    private static final String TAG = "statistics";
    private static final int MAX_PENDING = 200;

    private final List<String> pending = new ArrayList<String>();
    private String uploadUrl;
    private final GoogleAnalyticsHandler ga;
    private final Handler main = new Handler(Looper.getMainLooper());

    public MyStatisticsService(Context context) {
        ga = new GoogleAnalyticsHandler(context);
    }

    @Override
    public void record(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder("record");
        append(sb, params);
        add(sb.toString());
    }

    @Override
    public void event(String category, String action, String label, int value, List<NameValuePair> extra) {
        StringBuilder sb = new StringBuilder("event ");
        sb.append(category).append('/').append(action).append('/').append(label).append('/').append(value);
        append(sb, extra);
        add(sb.toString());
        ga.obtainMessage(GoogleAnalyticsHandler.EVENT, new Object[] { category, action, label, value }).sendToTarget();
        if (Environment.isDebug()) {
            final Bundle gaData = new Bundle();
            gaData.putString("category", category);
            gaData.putString("action", action);
            gaData.putString("label", label);
            gaData.putInt("value", value);
            StringBuilder extraText = new StringBuilder();
            append(extraText, extra);
            gaData.putString("extra", extraText.toString().trim());
            // the window's views belong to the main thread
            main.post(new Runnable() {
                @Override
                public void run() {
                    DebugWindowGAView.addGA(gaData);
                }
            });
        }
    }

    @Override
    public synchronized void flush() {
        if (!pending.isEmpty()) {
            Log.d(TAG, "flush: " + pending.size() + " entries dropped, no upload target ("
                    + (uploadUrl == null ? "none set" : uploadUrl + " not used") + ")");
            pending.clear();
        }
    }

    public synchronized String uploadUrl() {
        return uploadUrl;
    }

    public synchronized void setUploadUrl(String url) {
        this.uploadUrl = url;
    }

    private synchronized void add(String entry) {
        pending.add(entry);
        while (pending.size() > MAX_PENDING) {
            pending.remove(0);
        }
        Log.d(TAG, entry);
    }

    private static void append(StringBuilder sb, List<NameValuePair> params) {
        if (params == null) {
            return;
        }
        for (NameValuePair p : params) {
            sb.append(' ').append(p.getName()).append('=').append(p.getValue());
        }
    }
}
