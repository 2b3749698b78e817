package com.dianping.locationservice;

/**
 * Receives every status change of a LocationService, on the thread the service reports on (the
 * main thread for the services in this app).
 */
public interface LocationListener {

    /**
     * Read the new state from sender: status(), hasLocation(), location().
     */
    void onLocationChanged(LocationService sender);
}
