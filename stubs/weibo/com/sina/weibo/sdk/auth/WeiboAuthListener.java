/*
 * Stand-in for the Sina Weibo SDK (sign-in service, not served by a registry), for running here
 * only: the members the app calls, answering as the SDK does on a phone with no Weibo account.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/** Told how a sign-in ended. */
public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(WeiboException e);
}
