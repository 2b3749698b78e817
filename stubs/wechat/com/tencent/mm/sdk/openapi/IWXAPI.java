/*
 * Stand-in for the WeChat SDK com.tencent.mm.sdk (sign-in service, not served by a registry), for
 * running here only: the members the app calls, answering as the SDK does on a phone without the
 * WeChat app.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** The app's line to the WeChat app. */
public interface IWXAPI {
    boolean isWXAppInstalled();

    /** The API level of the installed WeChat app; 0 without one. */
    int getWXAppSupportAPI();

    /** Hands the request to the WeChat app; false when none takes it. */
    boolean sendReq(BaseReq req);
}
