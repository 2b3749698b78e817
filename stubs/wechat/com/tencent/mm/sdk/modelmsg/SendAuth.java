/*
 * Stand-in for the WeChat SDK com.tencent.mm.sdk (sign-in service, not served by a registry), for
 * running here only: the members the app calls, answering as the SDK does on a phone without the
 * WeChat app.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** Sign-in through the WeChat app. */
public final class SendAuth {
    private SendAuth() {
    }

    /** Asks WeChat to sign in with the scope; the state comes back with the answer. */
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }
}
