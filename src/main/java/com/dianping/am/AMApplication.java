/*
 * Debug builds restore a network proxy and per-service debug domains from private preferences into
 * the MApi debug agent, and show a floating debug window service while the app is started. Start
 * shows the window only in debug builds. Stop always stops the window before the base class runs.
 * Each resume hands the application context to the resume helper before forwarding the event.
 */
package com.dianping.am;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dianping.app.AppResumeHelper;
import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.debug.DebugWindowService;

public class AMApplication extends DPApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Environment.isDebug()) {
            MApiDebugAgent debugAgent = (MApiDebugAgent) getService("mapi_debug");
            SharedPreferences preferences = getSharedPreferences("com.dianping.mapidebugagent", Context.MODE_PRIVATE);
            // Keys that were never saved read as null and port 0, and these values are passed to
            // the agent unchanged.
            debugAgent.setProxy(preferences.getString("proxy", null), preferences.getInt("proxyPort", 0));
            debugAgent.setSwitchDomain(preferences.getString("setSwitchDomain", null));
            debugAgent.setBookingDebugDomain(preferences.getString("setBookingDebugDomain", null));
            debugAgent.setTDebugDomain(preferences.getString("setTDebugDomain", null));
            debugAgent.setPayDebugDomain(preferences.getString("setPayDebugDomain", null));
            debugAgent.setMembercardDebugDomain(preferences.getString("setMembercardDebugDomain", null));
            debugAgent.setTakeawayDebugDomain(preferences.getString("setTakeawayDebugDomain", null));
            debugAgent.setMenuDebugDomain(preferences.getString("setMenuDebugDomain", null));
            debugAgent.setLocateDebugDomain(preferences.getString("setLocateDebugDomain", null));
            debugAgent.setConfigDebugDomain(preferences.getString("setConfigDebugDomain", null));
        }
    }

    @Override
    public void onApplicationStop() {
        // This runs regardless of the debug flag, and on Android stopping a service that is not
        // running has no effect.
        stopService(new Intent(this, DebugWindowService.class));
        super.onApplicationStop();
    }

    @Override
    public void onApplicationStart() {
        super.onApplicationStart();
        if (Environment.isDebug()) {
            startService(new Intent(this, DebugWindowService.class));
        }
    }

    @Override
    public void onApplicationResume() {
        super.onApplicationResume();
        AppResumeHelper appResumeHelper = AppResumeHelper.instance();
        // The helper is initialised on every resume with the application context, and only then is
        // the resume event forwarded to it.
        appResumeHelper.init(getApplicationContext());
        appResumeHelper.onApplicationResume();
    }
}
