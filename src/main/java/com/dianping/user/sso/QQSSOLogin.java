/*
 * Starts a QQ login through the Tencent SDK, using parameters read from the login URL, and
 * receives the SDK's result as its own IUiListener. On success, the result goes to a registered
 * OnQQCompleteListener. When no listener is set, the token fields are appended as query text to
 * the stored ssourl, and that URL is loaded in the calling activity if it is a
 * NovaBusinessWebActivity.
 */
package com.dianping.user.sso;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dianping.am.activity.NovaBusinessWebActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQSSOLogin extends AbstractSSOLogin implements IUiListener {
    private String ssourl;
    private OnQQCompleteListener mCompleteListener;

    @Override
    public void sso(String ssourl, Activity activity) {

        Uri uri = Uri.parse(ssourl);
        String appid = uri.getQueryParameter("app_key");
        final String scope = uri.getQueryParameter("scope");
        // Kept for onComplete, which uses it as the prefix of the reload URL; "token=" is appended
        // straight after it with no separator added.
        this.ssourl = uri.getQueryParameter("ssourl");
        final Tencent tencent = Tencent.createInstance(appid, activity.getApplicationContext());
        tencent.login(activity, scope, this);

    }

    @Override
    public void callback(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onComplete(Object arg0) {
        JSONObject jsonObject = (JSONObject) arg0;
        // Each field defaults to an empty string and is read in its own try block, so a missing
        // key leaves only that field empty instead of skipping the rest.
        String accessToken = "";
        try {
            accessToken = jsonObject.getString("access_token");
        } catch (JSONException e) {
        }
        String expiresIn = "";
        try {
            expiresIn = jsonObject.getString("expires_in");
        } catch (JSONException e) {
        }
        String openid = "";
        try {
            openid = jsonObject.getString("openid");
        } catch (JSONException e) {
        }
        String pftoken = "";
        try {
            pftoken = jsonObject.getString("pay_token");
        } catch (JSONException e) {
        }

        // A registered listener receives the raw JSON object, and no URL is built or loaded.
        if (mCompleteListener != null) {
            mCompleteListener.onQQComplete(jsonObject);
        } else {
            StringBuilder sb = new StringBuilder(ssourl);
            sb.append("token=").append(accessToken);
            sb.append("&expires_in=").append(expiresIn);
            sb.append("&openid=").append(openid);
            sb.append("&pay_token=").append(pftoken);
            // For any other activity type, the built URL is discarded and nothing is reloaded.
            if (getActivity() instanceof NovaBusinessWebActivity) {
                ((NovaBusinessWebActivity) getActivity()).refresh(sb.toString());
            }

        }

    }

    @Override
    public void onError(UiError arg0) {
        System.out.println(arg0);
    }

    public void setOnQQCompleteListener(
            OnQQCompleteListener mCompleteListener) {
        this.mCompleteListener = mCompleteListener;
    }

    public interface OnQQCompleteListener {
        void onQQComplete(JSONObject jsonObject);
    }

}
