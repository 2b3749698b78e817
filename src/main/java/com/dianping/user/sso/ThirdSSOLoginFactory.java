/*
 * Picks the login implementation by the URL's scheme-and-host prefix: Weibo, WeChat or QQ. Any
 * other URL returns null, and a null URL throws NullPointerException.
 */
package com.dianping.user.sso;

public class ThirdSSOLoginFactory {
    public static IThirdSSOLogin ssoLogin(String ssoUrl) {
        if (ssoUrl.startsWith("dianping://sinassologin")) {
            return new SinaSSOLogin();
        } else if (ssoUrl.startsWith("dianping://wxssologin")) {
            return new WXSSOLogin();
        } else if (ssoUrl.startsWith("dianping://qzonessologin")) {
            return new QQSSOLogin();
        }
        return null;
    }
}
