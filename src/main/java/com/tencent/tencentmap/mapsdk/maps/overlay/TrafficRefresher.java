/*
 * Forwards city changes, forced refreshes and stop to a RouteRefresher built with the same
 * Handler.Callback.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.os.Handler;

public class TrafficRefresher {
    private RouteRefresher refresher;

    private boolean enabled;

    public TrafficRefresher(Handler.Callback callback) {
        refresher = new RouteRefresher(callback);
    }

    public void setCity(String city) {
        enabled = true;
        refresher.updateCity(city);
    }

    public void forceRefresh() {
        if (refresher != null) {
            refresher.forceRefresh();
        }
    }

    public void stop() {
        enabled = false;

        if (refresher != null) {
            refresher.stop();
        }
    }
}
