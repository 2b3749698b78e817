package com.dianping.accountservice.impl;

import android.content.Context;

import com.dianping.accountservice.AccountService;
import com.dianping.archive.DPObject;

/**
 * The account service of this build. The app has no sign-in flow, so nobody is signed in: every
 * token and the profile are null.
 */
public class BaseAccountService implements AccountService {

    public BaseAccountService(Context context) {
    }

    @Override
    public String token() {
        return null;
    }

    /**
     * The second token kind, or null.
     */
    public String newToken() {
        return null;
    }

    @Override
    public DPObject profile() {
        return null;
    }
}
