/*
 * Checks when the debug window service starts and stops, using the simulated application's queues
 * of started and stopped services. One test follows a launch and then going home. Another sends
 * headset-plug broadcasts to the feedback screen, timed by the wall clock, to turn debugging on.
 * The third creates the service directly and checks its windows, the events they show and the
 * analytics hits. Log.LEVEL is a shared static, so tearDown puts it back to VERBOSE after every
 * test, and it stops the phone only when the test made one.
 */
package com.dianping.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.dianping.am.Phone;
import com.dianping.am.R;
import com.dianping.am.activity.FeedbackActivity;
import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.statistics.StatisticsService;
import com.dianping.util.Log;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The debug tools: the debug window service around the app's start and stop, the feedback
 * screen's headset trick, and the windows the service shows while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugWindowTest {

    private Phone phone;

    @After
    public void tearDown() {
        // The service test never creates a phone, so phone can be null here.
        if (phone != null) {
            phone.stop();
        }
        Log.LEVEL = android.util.Log.VERBOSE;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static boolean isDebugWindowService(Intent intent) {
        // Matches only intents that name the service class as their component.
        return intent != null && DebugWindowService.class.getName().equals(intent.getComponent().getClassName());
    }

    /** Activities started and not yet stopped, as the application sees them. */
    private static List<Activity> watchStarted(Application app) {
        // The callbacks add an activity when it starts and remove it when it stops, so the list
        // holds exactly those started and not yet stopped.
        final List<Activity> started = new ArrayList<Activity>();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
            }

            public void onActivityStarted(Activity a) {
                started.add(a);
            }

            public void onActivityResumed(Activity a) {
            }

            public void onActivityPaused(Activity a) {
            }

            public void onActivityStopped(Activity a) {
                started.remove(a);
            }

            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            public void onActivityDestroyed(Activity a) {
            }
        });
        return started;
    }

    @Test
    public void debugStartStartsTheServiceAndLeavingTheAppStopsIt() throws Exception {
        phone = new Phone();
        // Debug mode must already be on before launch for the service to be started.
        assertTrue(Environment.isDebug());
        List<Activity> started = watchStarted(phone.app);
        phone.launch();
        assertTrue(isDebugWindowService(shadowOf(phone.app).getNextStartedService()));
        // Nothing has been stopped while the app is in front.
        assertNull(shadowOf(phone.app).getNextStoppedService());

        // home: every started activity pauses and stops
        Instrumentation home = new Instrumentation();
        // The loop runs over a copy, because each stop removes the activity from started through
        // the callback.
        for (Activity a : new ArrayList<Activity>(started)) {
            home.callActivityOnPause(a);
            home.callActivityOnStop(a);
        }
        assertTrue(started.isEmpty());
        // Once the last started activity stops, the service is stopped.
        assertTrue(isDebugWindowService(shadowOf(phone.app).getNextStoppedService()));
    }

    @Test
    public void headsetPluggedOnTheFeedbackScreenRaisesTheLogLevelAndStartsTheService() throws Exception {
        phone = new Phone();
        phone.launch();
        // Clears the services launch started, so only starts caused by the plug trick are seen
        // below.
        shadowOf(phone.app).clearStartedServices();
        // a run that logs nothing: the trick is what turns debugging on
        Log.LEVEL = Integer.MAX_VALUE;
        Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://feedback"))).setup();
        Intent plugged = new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1);

        // too early: nothing happens
        phone.app.sendBroadcast(plugged);
        // Running the looper delivers the broadcast to the screen's receiver.
        idle(10);
        assertEquals(Integer.MAX_VALUE, Log.LEVEL);
        assertNull(shadowOf(phone.app).getNextStartedService());

        // the screen times the trick by the wall clock
        Thread.sleep(1100);
        // An unplug after the wait, then a plug, is the sequence that triggers the trick.
        phone.app.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
        idle(10);
        assertEquals(Integer.MAX_VALUE, Log.LEVEL);

        phone.app.sendBroadcast(plugged);
        idle(10);
        // 2 is android.util.Log.VERBOSE, so the trick has turned full logging on.
        assertEquals(2, Log.LEVEL);
        assertTrue(Environment.isDebug());
        assertTrue(isDebugWindowService(shadowOf(phone.app).getNextStartedService()));
        // once per screen
        phone.app.sendBroadcast(plugged);
        idle(10);
        // The screen already used its one trigger, so no second start is queued.
        assertNull(shadowOf(phone.app).getNextStartedService());
    }

    @Test
    public void runningServiceShowsTheWindowsAndTheLastTwentyEvents() throws Exception {
        // create() alone runs the service's creation, which shows both windows.
        ServiceController<DebugWindowService> service = Robolectric.buildService(DebugWindowService.class).create();
        assertTrue(DebugWindowService.isRunning());
        assertTrue(DebugWindowManager.isSmallWindowShown());
        assertTrue(DebugWindowManager.isGAWindowShown());
        assertTrue(DebugWindowManager.gaWindow.isAttachedToWindow());

        StatisticsService statistics = (StatisticsService) DPApplication.instance().getService("statistics");
        // Posts 21 events, e0 to e20, one more than the window keeps.
        for (int i = 0; i <= 20; i++) {
            statistics.event("feedback", "e" + i, "", i, null);
        }
        idle(10);
        String shown = ((TextView) DebugWindowManager.gaWindow.findViewById(R.id.gatextview)).getText().toString();
        // Newest first, each entry followed by a blank line. e0 is the one dropped, leaving the
        // last twenty.
        assertTrue(shown, shown.startsWith("category:feedback action:e20 value:20 \n\n"));
        assertTrue(shown, shown.contains("action:e1 value:1 "));
        assertFalse(shown, shown.contains("action:e0 "));

        // the events also went to Google Analytics, on the background thread
        String hit = "event feedback/e20//20";
        // Polls up to 100 times 20 ms, about 2 s, for the hit sent from the background thread.
        for (int i = 0; i < 100 && !GoogleAnalyticsTracker.getInstance().hits().contains(hit); i++) {
            Thread.sleep(20);
        }
        assertTrue(GoogleAnalyticsTracker.getInstance().hits().contains(hit));

        // Destroying the service clears its running flag and removes both windows.
        service.destroy();
        assertFalse(DebugWindowService.isRunning());
        assertFalse(DebugWindowManager.isSmallWindowShown());
        assertFalse(DebugWindowManager.isGAWindowShown());
    }
}
