/*
 * Stand-in for the app side of WeChat sign-in (com.dianping.wxapi.WXHelper), which lives with the
 * WeChat SDK stand-in: WeChat is a sign-in service that is not here. For running here only.
 */
package com.dianping.wxapi;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/** The app's WeChat line: is WeChat there, can it sign in, and the IWXAPI to ask it. */
public class WXHelper {
    /** The app's WeChat app id; this build has none registered. */
    private static final String APP_ID = "YOUR_WX_APP_ID";

    public static boolean isWXAppInstalled(Context context) {
        return getWXAPI(context).isWXAppInstalled();
    }

    /** Whether the installed WeChat takes sign-in requests (any API level above 0). */
    public static boolean isSupportSSO(Context context) {
        return getWXAPI(context).getWXAppSupportAPI() > 0;
    }

    public static IWXAPI getWXAPI(Context context) {
        return WXAPIFactory.createWXAPI(context, APP_ID);
    }
}
