package com.dianping.statistics.impl;

import android.content.Context;

import com.dianping.statistics.StatisticsService;
import com.dianping.util.Log;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps records and events in memory and logs them. No upload target is known in this build, so
 * nothing is sent: flush() only logs and drops the pending entries. uploadUrl is kept for the
 * debug panel. At most MAX_PENDING entries wait.
 */
public class MyStatisticsService implements StatisticsService {

    private static final String TAG = "statistics";
    private static final int MAX_PENDING = 200;

    private final List<String> pending = new ArrayList<String>();
    private String uploadUrl;

    public MyStatisticsService(Context context) {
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
