/*
 * Shows a splash layout, then opens the home route once, after passing it through the
 * application's urlMap. onCreate starts the site manager if its state is NONE and schedules two
 * delayed runnables. At 1.5 s, timeup either subscribes to site status changes (when the state is
 * NONE or RUNNING) or navigates at once; at 3.5 s, timeout navigates regardless. The shared done
 * flag limits navigation to a single run, and onDestroy cancels everything still pending.
 */
package com.dianping.am;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.dianping.app.DPApplication;
import com.dianping.loader.SiteManager;

public class SplashScreenActivity extends Activity implements SiteManager.StatusChangeListener {

    /**
     * Set after navigation or destruction; both runnables and the status callback check it, so a
     * late trigger does nothing.
     */
    private boolean done;
    /**
     * Marks that the 1.5 s point has passed; status changes before it are ignored.
     */
    private boolean isTimeup;
    private Handler handler;

    private final Runnable timeout = new Runnable() {

        @Override
        public void run() {
            if(!done) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dplocal://home"));
                intent = ((DPApplication)getApplication()).urlMap(intent);
                startActivity(intent);
                finish();
                done = true;
            }
        }
    };

    private final Runnable timeup = new Runnable() {

        @Override
        public void run() {
            if(!done) {
                isTimeup = true;
                DPApplication app = (DPApplication)getApplication();
                SiteManager siteManager = app.siteManager();
                // A site still starting gets until the 3.5 s timeout or its next status change;
                // any other state navigates immediately.
                if (siteManager.state() == "NONE"
                        || siteManager.state() == "RUNNING") {
                    siteManager.addListener(SplashScreenActivity.this);
                } else {
                    timeout.run();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        
        if(!(getApplication() instanceof DPApplication)) {
            Toast.makeText(this, getString(R.string.tip_config_error), Toast.LENGTH_LONG).show();
        } else {
            handler = new Handler();
            //1.5s超时添加监听
            handler.postDelayed(timeup, 1500);
            //3.5s超时跳过
            handler.postDelayed(timeout, 3500);
            //判断站点初始化情况
            DPApplication app = (DPApplication)getApplication();
            SiteManager siteManager = app.siteManager();
            if (siteManager.state() == "NONE") {
                siteManager.start(0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if(handler != null) {
            // Passing null drops both pending runnables, so neither navigates after the activity
            // is gone.
            handler.removeCallbacksAndMessages(null);
        }
        done = true;
        if(getApplication() instanceof DPApplication) {
            ((DPApplication)getApplication()).siteManager().removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(String name) {
        // Only acts once timeup has run, because before that timeup itself checks the state.
        if(isTimeup && !done) {
            timeout.run();
        }
    }
}
