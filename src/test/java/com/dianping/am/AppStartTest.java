/*
 * Drives the app from its launcher through the splash to the main screen, and checks the home
 * fragment, its category list and its location bar with the server running, stopped, or started
 * again later. Each test has its own Phone, stopped afterwards, and categoryNames reads the Name
 * of every item in the home's category adapter.
 */
package com.dianping.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dianping.am.activity.MainActivity;
import com.dianping.am.activity.SplashScreenActivity;
import com.dianping.am.fragment.HomeFragment;
import com.dianping.archive.DPObject;
import com.dianping.widget.LocalBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

/**
 * The start: launcher, splash, dpam://main, the home with its categories and location bar.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    private List<String> categoryNames(Activity front) {
        ListAdapter adapter = ((ListView) front.findViewById(R.id.home_category_list)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((DPObject) adapter.getItem(i)).getString("Name"));
        }
        return names;
    }

    @Test
    public void launcherReachesTheHomeScreen() throws Exception {
        Activity front = phone.launch();
        assertEquals(MainActivity.class, front.getClass());
        assertTrue(((MainActivity) front).getSupportFragmentManager().findFragmentById(R.id.content) instanceof HomeFragment);
        assertTrue(categoryNames(front).contains("生活服务"));
        assertNotNull(front.findViewById(R.id.button_search_bar));
        assertNotNull(front.findViewById(R.id.localbar));
    }

    @Test
    public void homeShowsTheServersCategoriesAndAddressForTheFix() throws Exception {
        Activity front = phone.launch();
        List<String> names = categoryNames(front);
        // the server's list: metro stations are not among the built-ins, and the foot massage
        // shops of the data file lie beyond the server's radius
        assertTrue(names.toString(), names.contains("地铁站"));
        assertFalse(names.toString(), names.contains("足疗按摩"));
        assertEquals("中心广场附近", ((LocalBar) front.findViewById(R.id.localbar)).getAddress());
    }

    @Test
    public void withoutTheServerTheHomeKeepsItsBuiltInCategories() throws Exception {
        phone.server.stop();
        Activity front = phone.launch();
        List<String> names = categoryNames(front);
        // With no server the home keeps its built-in list of 17, where 足疗按摩 sits at index 15.
        assertEquals(17, names.size());
        assertEquals("足疗按摩", names.get(15));
    }

    @Test
    public void leavingTheSplashBeforeItsWaitsOpensNoHome() throws Exception {
        // Runs the splash through its whole lifecycle at once, then advances the main looper 4
        // seconds past any pending wait; nothing may start once the splash is gone.
        Robolectric.buildActivity(SplashScreenActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }

    @Test
    public void withoutTheLocationServerTheHomeShowsTheFixThenAsksAgain() throws Exception {
        // The port is kept so the server can be started again at the same address the app already
        // uses.
        int port = phone.server.port();
        phone.server.stop();
        Activity front = phone.launch();
        // Without the server the bar shows the raw coordinates of the fix in place of an address.
        assertEquals("(31.23,121.47)", ((LocalBar) front.findViewById(R.id.localbar)).getAddress());

        ServerStandIn again = ServerStandIn.start(port);
        try {
            // Fifteen seconds of looper time give the home its chance to ask the restarted server
            // again; the finally block stops that server even when the check fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            phone.settle();
            assertEquals("中心广场附近", ((LocalBar) front.findViewById(R.id.localbar)).getAddress());
        } finally {
            again.stop();
        }
    }
}
