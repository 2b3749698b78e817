package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics v1 tracker (an outside analytics SDK that no registry serves).
 * It sends nothing: it keeps what it is sent, one line per call, in hits().
 */
public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private final List<String> hits = new ArrayList<String>();
    private String accountId;

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void start(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
        hits.add("start " + accountId + " " + dispatchPeriod);
    }

    public synchronized boolean setCustomVar(int index, String name, String value, int scope) {
        hits.add("var " + index + " " + name + "=" + value + " " + scope);
        return accountId != null;
    }

    public synchronized void trackPageView(String page) {
        hits.add("page " + page);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        hits.add("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public synchronized void stop() {
        hits.add("stop");
        accountId = null;
    }

    /** What the tracker was sent, oldest first. */
    public synchronized List<String> hits() {
        return new ArrayList<String>(hits);
    }
}
