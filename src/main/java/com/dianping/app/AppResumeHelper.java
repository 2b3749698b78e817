package com.dianping.app;

import android.content.Context;

import com.dianping.util.Log;

/**
 * Notes each time the app comes back to the foreground. DPApplication
 * subclasses call init and then onApplicationResume from their onApplicationResume.
 */
public class AppResumeHelper {

    private static final String TAG = "AppResumeHelper";
    private static AppResumeHelper instance;

    private Context context;
    private int resumeCount;

    private AppResumeHelper() {
    }

    public static synchronized AppResumeHelper instance() {
        if (instance == null) {
            instance = new AppResumeHelper();
        }
        return instance;
    }

    /**
     * Keeps the application context; may be called again on every resume.
     */
    public synchronized void init(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public synchronized void onApplicationResume() {
        resumeCount++;
        Log.d(TAG, "application resume #" + resumeCount);
    }
}
