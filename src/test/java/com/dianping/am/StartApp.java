package com.dianping.am;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the server stand-in, launches the
 * app as a phone would and prints which activity is in front and the texts its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        try {
            Activity front = phone.launch();
            System.out.println("== server stand-in: " + phone.server.baseUrl());
            System.out.println("== in front: " + front.getClass().getName());
            for (String text : phone.texts()) {
                System.out.println("   " + text);
            }
        } finally {
            phone.stop();
        }
    }
}
