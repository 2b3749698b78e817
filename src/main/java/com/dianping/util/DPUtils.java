/*
 * Static Android helpers: unit conversions between dp, sp and pixels, intent host parsing, network
 * checks, cached screen size, a one-shot login source kept in shared preferences, and a check of
 * whether the selected city matches the located one. Screen width and height are cached in static
 * fields after the first positive lookup.
 */
package com.dianping.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;

public class DPUtils {
    private static int screenHeightPixels;
    private static int screenWidthPixels;
    private static final String TAG = DPUtils.class.getSimpleName();

    public static int dip2px(Context context, float dipValue) {
        if (context == null) {
            // With no context there is no density, so the value is returned truncated, as if the
            // density were 1.
            return (int) dipValue;
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to nearest; 11dp at density 1.5
        // gives 16.5 + 0.5 = 17.0, so the result is 17.
        return (int) (dipValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        if (context == null) {
            return (int) pxValue;
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        // For example, 25px at density 2 gives 12.5 + 0.5 = 13.0, so the result is 13.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 将px值转换为sp值
     */
    public static float px2sp(Context context, Float px) {
        if (context == null) {
            // With no context the value comes back truncated to a whole number, while sp2px
            // returns its input unchanged in the same case.
            return px.intValue();
        }
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user's font scale, so the result changes with the system
        // font-size setting.
        return px / scale;
    }

    /**
     * 将sp值转换为px值
     */
    public static float sp2px(Context context, float sp) {
        if (context == null) {
            return sp;
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static String parseHost(Intent intent) {
        Uri uri = null == intent ? null : intent.getData();
        // A null intent, or one without data, yields an empty string; a data URI without a host
        // yields null from getHost.
        return uri == null ? "" : uri.getHost();
    }

    public static boolean isWIFIConnection(Context context) {
        boolean isWIFI = false;
        if (null != context) {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = conn.getActiveNetworkInfo();
            if (network == null) {
                // no active network is not Wi-Fi
                isWIFI = false;
            } else if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                isWIFI = true;
            }
        }
        return isWIFI;
    }

    public static int getScreenWidthPixels(Context context) {
        if (context == null) {
            Log.e("Can't get screen size while the activity is null!");
            return 0;
        }

        // The first positive width is cached for the rest of the process, and later calls return
        // it without reading the display again.
        if (screenWidthPixels > 0)
            return screenWidthPixels;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowService.getDefaultDisplay().getMetrics(dm);
        screenWidthPixels = dm.widthPixels;
        return screenWidthPixels;
    }

    public static int getScreenHeightPixels(Context context) {
        if (context == null) {
            Log.e("Can't get screen size while the activity is null!");
            return 0;
        }

        // Cached separately from the width, under the same rule.
        if (screenHeightPixels > 0)
            return screenHeightPixels;

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowService.getDefaultDisplay().getMetrics(dm);
        screenHeightPixels = dm.heightPixels;
        return screenHeightPixels;
    }

    public static boolean isConnectingToInternet(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                if (info.isConnected()) {
                    connected = true;
                }
            }
        } catch (Exception e) {
            // Any exception, such as the NullPointerException from a null context, counts as not
            // connected.
            connected = false;
        }
        return connected;
    }

    public static void setLoginGASource(Context context, String source) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("login_ga_source", source);
        edit.commit();
    }

    public static String getLoginGASource(Context context) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The read is one-shot: the stored value is returned and the key is reset to "other". A
        // second call therefore returns "other" unless setLoginGASource runs in between.
        String gsSource = sp.getString("login_ga_source", "other");
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("login_ga_source", "other");
        edit.commit();
        return gsSource;
    }

    public static boolean isCurrentCity() {
        int id = DPApplication.instance().cityConfig().currentCity().id();
        DPObject city = DPApplication.instance().locationService().city();
        int locId;
        if (city == null) {
            // With no located city, locId is -1, so the method returns false unless the current
            // city's id is also -1.
            locId = -1;
        } else {
            locId = city.getInt("ID");
        }
        return id == locId;
    }
}
