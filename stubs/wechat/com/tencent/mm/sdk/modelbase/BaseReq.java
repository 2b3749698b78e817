/*
 * Stand-in for the WeChat SDK com.tencent.mm.sdk (sign-in service, not served by a registry), for
 * running here only: the members the app calls, answering as the SDK does on a phone without the
 * WeChat app.
 */
package com.tencent.mm.sdk.modelbase;

/** A request to the WeChat app. */
public abstract class BaseReq {
    public String openId;
}
