/*
 * Stand-in for the QQ chat share helper of Tencent's SDK, which no registry serves: only the
 * members the app calls. It answers as on a phone without the QQ app: nothing is sent.
 */
package com.tencent.share;

import android.content.Context;
import android.content.Intent;

public class ShareHelper {

    private static ShareHelper instance;

    private Intent qqIntent;

    public static synchronized ShareHelper getInstance() {
        if (instance == null) {
            instance = new ShareHelper();
        }
        return instance;
    }

    /** Takes the intent QQ opened the app with (null when QQ did not). */
    public void init(Intent qqIntent) {
        this.qqIntent = qqIntent;
    }

    /** Sends the link to the QQ chat that opened the app; without the QQ app, false. */
    public boolean shareToQQ(Context context, long appId, String webUrl, String title, String desc,
            String imageUrl) {
        return false;
    }

    public void release() {
        qqIntent = null;
    }
}
