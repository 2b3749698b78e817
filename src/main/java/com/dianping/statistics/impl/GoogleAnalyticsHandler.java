/*
 * Sends app statistics to Google Analytics from messages handled on the looper that
 * Daemon.looper() supplies, not on the posting thread. Page-view and event messages start the
 * tracker on demand through prepare, a session-start message only starts it, and a session-end
 * message stops it. The started flag is static, so all instances share one start/stop state around
 * the tracker singleton.
 */
package com.dianping.statistics.impl;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.dataservice.http.NetworkInfoHelper;
import com.dianping.util.Daemon;
import com.dianping.util.Log;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

class GoogleAnalyticsHandler extends Handler {

    public static final int SESSION_START = 0x01;
    public static final int SESSION_END = 0x02;
    public static final int PAGE_VIEW = 0x05;
    public static final int EVENT = 0x06;
    
    /*
     * NameSlot: version(Normal: 1), source(Normal: 1), network wifi/Normal: 2), os_version(Normal: 1)
     * PAGE: page
     * EVENT: category,action,label
     * */

    private final GoogleAnalyticsTracker tracker;
    /**
     * Static and shared by every instance; it is set only after start and all four custom
     * variables succeed, so a failed prepare is retried on the next message.
     */
    private static boolean started;
    private NetworkInfoHelper networkInfo;

    public GoogleAnalyticsHandler(Context context) {
        super(Daemon.looper());
        tracker = GoogleAnalyticsTracker.getInstance();
        this.networkInfo = new NetworkInfoHelper(context);
    }

    public void prepare() {
        if (!started) {
            try {
                this.tracker.start("UA-XXXXXXXX-X", 120, DPApplication.instance());
                tracker.setCustomVar(1, "version", Environment.version(), 1);
                tracker.setCustomVar(2, "source", Environment.source(), 1);
                tracker.setCustomVar(3, "network", networkInfo.getNetworkInfo(), 2);
                tracker.setCustomVar(4, "os_version", Build.VERSION.RELEASE, 1);
                started = true;
            } catch (Exception e) {
                Log.e("statistics", "unable to start google analytics tracket", e);
            }
        }
    }

    public void stop() {
        if (started) {
            tracker.stop();
            started = false;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == PAGE_VIEW) {
            prepare();
            // obj carries the page name as a String.
            tracker.trackPageView((String) msg.obj);
        } else if(msg.what == EVENT){
        	prepare();
    		try{
            	// An EVENT payload must be an Object[] holding category, action and label Strings
            	// followed by an Integer value; a wrong shape or a null value throws, and the
            	// event is dropped.
            	Object[] arr = (Object[])msg.obj;
            	String category = (String) arr[0];
				String action = (String) arr[1];
				String label = (String) arr[2];
				int value = (Integer) arr[3];
				tracker.trackEvent(category, action, label, value);
    		} catch(Exception e){
    		}
        } else if (msg.what == SESSION_START) {
            prepare();
        } else if (msg.what == SESSION_END) {
            stop();
        }
    }

}
