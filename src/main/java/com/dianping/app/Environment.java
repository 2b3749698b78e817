package com.dianping.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.dianping.util.Log;

import java.util.UUID;

/**
 * Static facts about this run of the app: the debug switch, device and install ids, the
 * distribution channel and the version. All of them read the live DPApplication.
 */
public class Environment {

    /**
     * Private preference file that keeps the install id.
     */
    private static final String PREFS = "com.dianping.app.environment";

    /**
     * Stands for an IMEI the device does not give (no phone, no permission).
     */
    private static final String NO_IMEI = "000000000000000";

    private static String sessionId;
    private static String uuid;

    private Environment() {
    }

    /**
     * True while logging is on: Log.LEVEL below Integer.MAX_VALUE. DPApplication lowers the level
     * at start in a debuggable build, and the debug tricks of some screens lower it at run time.
     */
    public static boolean isDebug() {
        return Log.LEVEL < Integer.MAX_VALUE;
    }

    /**
     * The device IMEI, or fifteen zeros when the device does not give one.
     */
    public static String imei() {
        Context c = context();
        if (c != null) {
            try {
                TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                String id = tm == null ? null : tm.getDeviceId();
                if (!TextUtils.isEmpty(id)) {
                    return id;
                }
            } catch (Exception e) {
                // no permission or no telephony
            }
        }
        return NO_IMEI;
    }

    /**
     * The Android id of the device, or the install id when there is none.
     */
    public static String deviceId() {
        Context c = context();
        if (c != null) {
            try {
                String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (!TextUtils.isEmpty(id)) {
                    return id;
                }
            } catch (Exception e) {
                // fall through
            }
        }
        return uuid();
    }

    /**
     * A random id made once per process.
     */
    public static synchronized String sessionId() {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    /**
     * A random id made at the first call after install and kept in private preferences.
     */
    public static synchronized String uuid() {
        if (uuid == null) {
            Context c = context();
            if (c == null) {
                return UUID.randomUUID().toString();
            }
            SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String saved = prefs.getString("uuid", null);
            if (TextUtils.isEmpty(saved)) {
                saved = UUID.randomUUID().toString();
                prefs.edit().putString("uuid", saved).commit();
            }
            uuid = saved;
        }
        return uuid;
    }

    /**
     * The phone number of the SIM, or null when the device does not give it.
     */
    public static String phone() {
        Context c = context();
        if (c == null) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getLine1Number();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The distribution channel: the manifest meta-data "source", or "" when absent.
     */
    public static String source() {
        return metaData("source");
    }

    /**
     * The second channel name: the manifest meta-data "source2", or "" when absent.
     */
    public static String source2() {
        return metaData("source2");
    }

    /**
     * The installed version name (the same as versionName()).
     */
    public static String version() {
        return versionName();
    }

    /**
     * The installed version name, or "" when it cannot be read.
     */
    public static String versionName() {
        PackageInfo pi = packageInfo();
        return pi == null || pi.versionName == null ? "" : pi.versionName;
    }

    public static boolean hasPermanentMenuKey() {
        Context c = context();
        return c != null && ViewConfiguration.get(c).hasPermanentMenuKey();
    }

    private static Context context() {
        return DPApplication.instance();
    }

    private static PackageInfo packageInfo() {
        Context c = context();
        if (c == null) {
            return null;
        }
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private static String metaData(String key) {
        Context c = context();
        if (c == null) {
            return "";
        }
        try {
            ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            Bundle md = ai.metaData;
            Object v = md == null ? null : md.get(key);
            return v == null ? "" : String.valueOf(v);
        } catch (Exception e) {
            return "";
        }
    }
}
