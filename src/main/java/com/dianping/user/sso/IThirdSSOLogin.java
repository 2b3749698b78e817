package com.dianping.user.sso;

import android.app.Activity;
import android.content.Intent;

/**
 * Sign-in through another service (Weibo, QQ, WeChat), started from a page's link. The screen
 * hands its activity results to callback.
 */
public interface IThirdSSOLogin {
    void ssoLogin(String ssourl, Activity activity);

    void callback(int requestCode, int resultCode, Intent data);
}
