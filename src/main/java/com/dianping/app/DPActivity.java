package com.dianping.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

/**
 * Base activity of the app. DPApplication follows the start and stop of every activity itself, so
 * this class needs no lifecycle code.
 */
public class DPActivity extends FragmentActivity {

    /**
     * The app's own preference file, named after the package (the file other code opens with
     * getSharedPreferences(getPackageName(), MODE_PRIVATE)).
     */
    public static SharedPreferences preferences(Context c) {
        return c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
    }

    public SharedPreferences preferences() {
        return preferences(this);
    }

    /**
     * Opens a URL such as "dpam://main" with ACTION_VIEW.
     */
    public void startActivity(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void startActivityForResult(String url, int requestCode) {
        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode);
    }
}
