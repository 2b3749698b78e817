package com.dianping.accountservice.impl;

import android.content.Context;

import com.dianping.accountservice.AccountService;
import com.dianping.archive.DPObject;

/**
 * The account service of this build. The app has no sign-in flow, so nobody is signed in: every
 * token and the profile are null. update() and logout() are the hooks a sign-in flow would use.
 */
public class BaseAccountService implements AccountService {

    private String token;
    private String newToken;
    private DPObject profile;

    public BaseAccountService(Context context) {
    }

    @Override
    public synchronized String token() {
        return token;
    }

    /**
     * The second token kind, or null.
     */
    public synchronized String newToken() {
        return newToken;
    }

    @Override
    public synchronized DPObject profile() {
        return profile;
    }

    /**
     * Records a signed-in user (kept in memory only).
     */
    public synchronized void update(String token, String newToken, DPObject profile) {
        this.token = token;
        this.newToken = newToken;
        this.profile = profile;
    }

    public synchronized void logout() {
        update(null, null, null);
    }
}
