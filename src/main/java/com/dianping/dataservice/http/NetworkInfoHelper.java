package com.dianping.dataservice.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Names the active network for logs and statistics: "wifi", the mobile subtype name (e.g. "LTE"),
 * another network's type name, "none" when disconnected, or "unknown".
 */
public class NetworkInfoHelper {

    private final Context context;

    public NetworkInfoHelper(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public String getNetworkInfo() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.getSubtypeName() != null
                    && info.getSubtypeName().length() > 0) {
                return info.getSubtypeName();
            }
            return info.getTypeName();
        } catch (RuntimeException e) {
            // no permission, or no connectivity service
            return "unknown";
        }
    }
}
