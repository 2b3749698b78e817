/*
 * Stand-in for the Sina Weibo SDK (sign-in service, not served by a registry), for running here
 * only: the members the app calls, answering as the SDK does on a phone with no Weibo account.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Single sign-on through the Weibo app, else through Weibo's web sign-in. This phone has no
 * Weibo account to sign in with, so every sign-in ends cancelled.
 */
public class SsoHandler {
    public SsoHandler(Activity activity, WeiboAuth auth) {
    }

    public void authorize(WeiboAuthListener listener) {
        listener.onCancel();
    }

    /** The Weibo app's answer, handed on from onActivityResult; no Weibo app ran here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
