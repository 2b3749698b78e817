/*
 * Runs Weibo single sign-on through the Sina SDK's SsoHandler, configured from query parameters of
 * the login URL, and acts as the auth listener for the result. The host activity must forward its
 * activity results to callback so the SDK can finish authorization. mType picks how the outcome is
 * returned: in mode 1 the web page is reloaded with the auth values appended to ssourl, and in
 * mode 2 success or failure intents are broadcast. Cancel and errors are reported only in mode 2.
 */
package com.dianping.user.sso;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dianping.am.activity.NovaBusinessWebActivity;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.Set;

public class SinaSSOLogin extends AbstractSSOLogin implements
        WeiboAuthListener {
    public static final String SCOPE =
            "friendships_groups_read";
    /************ 新浪分享的参数 ***************/
    private WeiboAuth mWeiboAuth;
    private Oauth2AccessToken mAccessToken;
    private SsoHandler mSsoHandler;
    /***************************************************/
    private String mSsoUrl;
    // 1: 拼url 的方式
    // 2: sso 拿到accesstoken 然后，通过broadcast 传回去
    private int mType = 1;

    @Override
    public void sso(String ssourl, Activity activity) {

        Uri uri = Uri.parse(ssourl);
        mSsoUrl = uri.getQueryParameter("ssourl");
        try {
            // A missing or non-numeric type throws NumberFormatException here, which leaves mType
            // at its previous value, starting at 1.
            mType = Integer.parseInt(uri.getQueryParameter("type"));
        } catch (NumberFormatException e) {

        }
        String url;
        if (mSsoUrl != null) {
            // The redirect URL given to WeiboAuth is ssourl without its query, so "a/b?x=1"
            // becomes "a/b". When ssourl is absent, the weboauthurl parameter is used instead.
            url = mSsoUrl.split("\\?")[0];
        } else {
            url = uri.getQueryParameter("weboauthurl");
        }
        String ssokey = uri.getQueryParameter("app_key");

        mWeiboAuth = new WeiboAuth(activity, ssokey, url, SCOPE);
        mSsoHandler = new SsoHandler(activity, mWeiboAuth);
        mSsoHandler.authorize(this);
    }

    @Override
    public void callback(int requestCode, int resultCode, Intent data) {
        // Requires sso to have run first, because mSsoHandler is created only there.
        mSsoHandler.authorizeCallBack(requestCode, resultCode, data);

    }

    @Override
    public void onCancel() {
        if (mType == 2) {
            notifyFail();
        }
    }

    @Override
    public void onComplete(Bundle arg0) {
        if (mType == 1) {
            mAccessToken = Oauth2AccessToken.parseAccessToken(arg0);
            // An invalid session produces neither a reload nor a broadcast.
            if (mAccessToken.isSessionValid()) {
                Set<String> keys = arg0.keySet();
                StringBuilder sb = new StringBuilder();
                sb.append(mSsoUrl);
                // Every bundle entry is appended as key=value& directly after mSsoUrl, so the
                // final URL ends with a trailing '&'.
                for (String key : keys) {
                    sb.append(key).append("=").append(arg0.get(key))
                            .append("&");
                }
            	if(getActivity()instanceof NovaBusinessWebActivity){
					((NovaBusinessWebActivity) getActivity()).refresh(sb.toString());
				}
            }
        } else if (mType == 2) {
            // In mode 2, the whole Bundle's toString text is sent as the ssoresponse extra.
            notifySuccess(arg0.toString());
        }
    }

    @Override
    public void onWeiboException(WeiboException arg0) {
        if (mType == 2) {
            notifyFail();
        }
    }

    private void notifySuccess(String response) {
        Intent i = new Intent("com.dianping.share.ACTION_SSO_SUCCESS");
        i.putExtra("ssoresponse", response);
        getActivity().sendBroadcast(i);
    }

    private void notifyFail() {
        Intent i = new Intent("com.dianping.share.ACTION_SSO_FAIL");
        getActivity().sendBroadcast(i);

    }
}
