/*
 * Stand-in for the Sina Weibo SDK (sign-in service, not served by a registry), for running here
 * only: the members the app calls, answering as the SDK does on a phone with no Weibo account.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

/** The app's Weibo credentials for one sign-in: app key, redirect URL and scope. */
public class WeiboAuth {
    final Context context;
    final String appKey;
    final String redirectUrl;
    final String scope;

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
        this.context = context;
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }
}
