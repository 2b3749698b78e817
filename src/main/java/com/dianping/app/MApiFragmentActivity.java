package com.dianping.app;

import android.support.v4.app.FragmentActivity;

import com.dianping.dataservice.mapi.MApiService;

/**
 * A support FragmentActivity with the app's mapi service at hand.
 */
public class MApiFragmentActivity extends FragmentActivity {

    public MApiService mapiService() {
        return DPApplication.instance().mapiService();
    }
}
