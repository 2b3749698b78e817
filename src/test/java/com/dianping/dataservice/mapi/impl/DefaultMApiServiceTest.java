/*
 * Checks the application's mapi and config services against the phone's server, with the phone
 * created but not launched. run() executes a request with a handler that records which callback
 * fired and the response it got. It then pumps the main looper until a callback arrives or it
 * gives up. The tests cover a posted form reaching the server, an unknown endpoint failing with a
 * titled, non-empty message, and the config service's root keys.
 */
package com.dianping.dataservice.mapi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dianping.am.Phone;
import com.dianping.app.DPApplication;
import com.dianping.configservice.ConfigService;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's mapi service, pointed at the server stand-in by the debug agent's switch domain.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultMApiServiceTest {

    private Phone phone;
    private MApiService mapi;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // Services are looked up by name on the application.
        mapi = (MApiService) ((DPApplication) phone.app).getService("mapi");
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Runs the request and the main looper until a callback arrives; returns it. */
    private Object[] run(MApiRequest request) throws Exception {
        // Slot 0 holds "finish" or "failed" and slot 1 holds the response. The final array lets
        // the anonymous handler write results back.
        final Object[] outcome = new Object[2];
        mapi.exec(request, new MApiRequestHandler() {
            public void onRequestStart(MApiRequest req) {
            }

            public void onRequestProgress(MApiRequest req, int count, int total) {
            }

            public void onRequestFinish(MApiRequest req, MApiResponse resp) {
                outcome[0] = "finish";
                outcome[1] = resp;
            }

            public void onRequestFailed(MApiRequest req, MApiResponse resp) {
                outcome[0] = "failed";
                outcome[1] = resp;
            }
        });
        // At most 200 rounds of 10 ms looper time plus a 10 ms sleep, about 4 s in all. If no
        // callback fires, slot 0 stays null and the caller's assertions fail.
        for (int i = 0; i < 200 && outcome[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return outcome;
    }

    @Test
    public void aPostedFormReachesTheServer() throws Exception {
        Object[] outcome = run(BasicMApiRequest.mapiPost("http://api.example/addfeedback.yp",
                "content", "找不到停车场", "email", "a@b.example"));
        // The server records posts by endpoint path, so the form is found by path whatever host
        // the request named.
        Map<String, String> form = phone.server.posted("/addfeedback.yp").get(0);
        assertEquals("找不到停车场", form.get("content"));
        assertEquals("a@b.example", form.get("email"));
        // Either callback is accepted, because only the form's arrival is under test.
        assertNotNull(outcome[0]);
    }

    @Test
    public void anUnknownEndpointFailsWithAMessage() throws Exception {
        Object[] outcome = run(BasicMApiRequest.mapiGet("http://api.shopguide.example/nosuch.yp", CacheType.DISABLED));
        assertEquals("failed", outcome[0]);
        MApiResponse resp = (MApiResponse) outcome[1];
        assertNotNull(resp.message().title());
        assertTrue(resp.message().content(), resp.message().content().length() > 0);
    }

    @Test
    public void theConfigServiceReadsTheServersRootKeys() throws Exception {
        ConfigService config = (ConfigService) ((DPApplication) phone.app).getService("config");
        // -1 is the default, used here as "not loaded yet". The loop polls until the config reply
        // sets the key or 200 rounds pass.
        for (int i = 0; i < 200 && config.getRootInt("tunnelTimeout", -1) == -1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(15000, config.getRootInt("tunnelTimeout", -1));
        assertEquals("1.0.0", config.getRootString("version", null));
        // A key the server did not send falls back to the given default.
        assertEquals("none", config.getRootString("nosuchkey", "none"));
    }
}
