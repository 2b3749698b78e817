package com.dianping.am;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ServerStandIn;

/**
 * Runs the app under Robolectric as a phone would: the server stand-in on this machine, the debug
 * agent's switch domain pointed at it, a position fix from the location manager, then the
 * manifest's launcher activity, following each activity the app starts.
 */
public class Phone {

    public static final double LAT = 31.2304;
    public static final double LNG = 121.4737;
    /** The site of the app's web pages (the route screen's detail and parking links). */
    public static final String PAGES = "http://m.shop-guide.example/";

    public final ServerStandIn server;
    public final Application app;
    private Activity front;

    public Phone() throws Exception {
        server = ServerStandIn.start(0);
        app = RuntimeEnvironment.getApplication();
        // The settings a debug build keeps; the application reads the first when it starts, the
        // web view the others when it loads a page of that site.
        app.getSharedPreferences("com.dianping.mapidebugagent", Context.MODE_PRIVATE).edit()
                .putString("setSwitchDomain", server.baseUrl())
                .putString("web_url_from_string_dianping", PAGES)
                .putString("web_url_to_string_dianping", server.baseUrl()).commit();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix());
        // Robolectric made the Application before the setting was written: start it again.
        app.onCreate();
    }

    private static android.location.Location fix() {
        android.location.Location loc = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(LAT);
        loc.setLongitude(LNG);
        loc.setAccuracy(30);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return loc;
    }

    /** Taps the launcher icon and follows the app until it settles; returns the front activity. */
    public Activity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launcher);
        return settle();
    }

    private void start(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalStateException("no activity answers " + intent);
            }
            name = info.activityInfo.name;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        front = controller.get();
    }

    /**
     * Runs the main looper and the network for a while, follows started activities, and delivers
     * the position fix; returns the activity in front.
     */
    public Activity settle() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                start(next);
                shadowOf(lm).simulateLocation(fix());
            }
        }
        return front;
    }

    public Activity front() {
        return front;
    }

    /** The texts the front activity's screen shows, in layout order. */
    public List<String> texts() {
        List<String> out = new ArrayList<String>();
        collect(front.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public void stop() {
        server.stop();
    }
}
