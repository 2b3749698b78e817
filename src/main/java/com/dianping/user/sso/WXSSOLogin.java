/*
 * Sends a WeChat auth request built from the URL's scope, after saving a random state and the
 * callback URL to the app's shared preferences. Nothing happens when WeChat is not installed.
 */
package com.dianping.user.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.dianping.wxapi.WXHelper;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.UUID;

public class WXSSOLogin extends AbstractSSOLogin {
    private IWXAPI wxAPI;

    @Override
    public void sso(String ssourl, Activity activity) {

        Uri uri = Uri.parse(ssourl);
        String scope = uri.getQueryParameter("scope");
        String callback = uri.getQueryParameter("callback");

        if (WXHelper.isWXAppInstalled(activity)) {
        	if (WXHelper.isSupportSSO(activity)) {
				// The same UUID is stored and also sent as req.state, so the saved value and the
				// request's state match.
				String randomState = UUID.randomUUID().toString();
				SharedPreferences sp = activity.getSharedPreferences(
						activity.getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("wxssologinstate", randomState);
				// When wxssobindtag is true, the stored callback URL is left unchanged and the
				// activity is not finished after sending.
				if (!sp.getBoolean("wxssobindtag", false)) {
					edit.putString("wxssologincallbackurl", callback);
				}
				// commit writes synchronously, so the preferences are saved before the request
				// goes out.
				edit.commit();

				SendAuth.Req req = new SendAuth.Req();
				req.scope = scope;
				req.state = randomState;
				req.openId = "YOUR_WX_APP_ID";
				wxAPI = WXHelper.getWXAPI(activity);
				wxAPI.sendReq(req);

				if (!sp.getBoolean("wxssobindtag", false)) {
					activity.finish();
				}
			}else {
				// Shown when WeChat is installed but its version does not support SSO.
				Toast.makeText(activity, "您的微信版本太低，不支持使用微信登陆", Toast.LENGTH_SHORT).show();
			}
        }

    }

    @Override
    public void callback(int requestCode, int resultCode, Intent data) {

    }
}
