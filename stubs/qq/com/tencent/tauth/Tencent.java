/*
 * Stand-in for the QQ Connect SDK com.tencent.tauth (sign-in service, not served by a registry),
 * for running here only: the members the app calls, answering as the SDK does on a phone with no
 * QQ account.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

/** QQ sign-in for one app id. This phone has no QQ account, so every sign-in ends cancelled. */
public class Tencent {
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** Starts a sign-in; 0 when it was started. */
    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onCancel();
        return 0;
    }
}
