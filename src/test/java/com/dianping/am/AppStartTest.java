package com.dianping.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dianping.am.activity.MainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void launcherReachesHomeWithCategoriesAndLocationBar() throws Exception {
        Activity front = phone.launch();
        assertEquals(MainActivity.class, front.getClass());
        List<String> texts = phone.texts();
        assertTrue(texts.toString(), texts.contains("银行"));
        assertTrue(front.findViewById(R.id.localbar).isShown());
    }
}
