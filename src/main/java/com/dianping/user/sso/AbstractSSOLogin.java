/*
 * Base class for the third-party login classes: ssoLogin stores the activity so later subclass
 * callbacks can reach it through getActivity, then passes the URL to the subclass's sso.
 */
package com.dianping.user.sso;

import android.app.Activity;

public abstract class AbstractSSOLogin implements IThirdSSOLogin {
    private Activity mActivity;

    public abstract void sso(String ssourl, Activity activity);


    public void ssoLogin(String ssourl, Activity activity) {
        setActivity(activity);
        sso(ssourl, activity);
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }
}
