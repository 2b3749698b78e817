package com.dianping.locationservice;

import com.dianping.archive.DPObject;
import com.dianping.model.GPSCoordinate;

/**
 * The current position of the device, resolved by the server to a "Location" DPObject (Lat, Lng,
 * OffsetLat, OffsetLng, Accuracy, Address, City ...). Listeners hear of every status change.
 */
public interface LocationService {

    /** Locating failed (no provider, timeout). */
    int STATUS_FAILED = -1;
    /** Stopped or never started. */
    int STATUS_IDLE = 0;
    /** Waiting for a fix or for the server. */
    int STATUS_LOCATING = 1;
    /** A location is held. */
    int STATUS_LOCATED = 2;

    /**
     * -1 failed, 0 stopped, 1 locating, 2 located (see the STATUS_ constants).
     */
    int status();

    boolean hasLocation();

    /**
     * The "Location" object, or null while none is held.
     */
    DPObject location();

    /**
     * The offset (map) coordinate of the held location, or null.
     */
    GPSCoordinate offsetCoordinate();

    /**
     * The raw device coordinate of the held location, or null.
     */
    GPSCoordinate realCoordinate();

    /**
     * The address of the held location, or null.
     */
    String address();

    /**
     * The "City" object of the held location, or null.
     */
    DPObject city();

    /**
     * Starts locating unless already locating or located; false when it cannot start.
     */
    boolean start();

    void stop();

    /**
     * Drops what is held and locates again; false when it cannot start.
     */
    boolean refresh();

    void addListener(LocationListener listener);

    void removeListener(LocationListener listener);

    /**
     * Takes the coordinate the user picked out of several candidates.
     */
    void selectCoordinate(int type, GPSCoordinate coordinate);
}
