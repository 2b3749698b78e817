/*
 * Simulates a location service with fixed data: start or refresh sets a locating status, tells
 * listeners, and posts a delayed message. When that message arrives, the handler randomly picks
 * failure or success and tells listeners again. The getters return the fixed coordinates, city,
 * address and location object only while a location is held, and null otherwise.
 */
package com.dianping.locationservice.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dianping.archive.DPObject;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.GPSCoordinate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class MockLocationService implements LocationService {
    private boolean hasLocation;
    private int status;
    /**
     * The handler only reacts to message 1; nextInt(5) == 0 gives a one-in-five chance of failure,
     * otherwise the service reports success, and listeners are notified in both cases.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (MockLocationService.this.rand.nextInt(5) == 0) {
                    MockLocationService.this.hasLocation = false;
                    MockLocationService.this.status = STATUS_FAILED;
                } else {
                    MockLocationService.this.hasLocation = true;
                    MockLocationService.this.status = STATUS_LOCATED;
                }
                MockLocationService.this.dispatchChanged();
            }
        }
    };
    /**
     * Seeded from the clock, so outcomes and delays vary between runs.
     */
    private Random rand = new Random(System.currentTimeMillis());
    private GPSCoordinate realCoord = new GPSCoordinate(31.21756d, 121.41583d, 20, 0, "gps");
    private GPSCoordinate offsetCoord = new GPSCoordinate(31.21571d, 121.42047d, 20, 0, "gps");
    private DPObject city = new DPObject("City").edit().putInt("ID", 1).putString(
            "Name", "上海").putString("AreaCode", "021").putBoolean("IsPromo", true).putBoolean("IsTuan", true).putDouble(
            "Lat", 31.230708d).putDouble("Lng", 121.472916d).putInt("FirstChar", 83).putInt("Flag", 383).generate();
    /**
     * Built from realCoord, offsetCoord and city, which must be declared above it because field
     * initializers run in textual order.
     */
    private DPObject location = new DPObject("Location").edit().putDouble("Lat",
            this.realCoord.latitude()).putDouble("Lng", this.realCoord.longitude()).putDouble("OffsetLat",
            this.offsetCoord.latitude()).putDouble("OffsetLng", this.offsetCoord.longitude()).putInt("Accuracy",
            this.realCoord.accuracy()).putString("Address", "示例市示例区示例路 示例园").putObject("City", this.city).putString(
            "Source", "gps").generate();
    private final ArrayList<LocationListener> listeners = new ArrayList();

    public MockLocationService(Context context) {
    }

    /**
     * Each listener gets this service and reads the new state through the getters; adding or
     * removing listeners inside a callback would make the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    private void dispatchChanged() {
        Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            ((LocationListener) iterator.next()).onLocationChanged(this);
        }
    }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice.
     */
    public void addListener(LocationListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Like the other getters, this returns null whenever no location is held.
     */
    public String address() {
        if (hasLocation()) {
            return this.location.getString("Address");
        }
        return null;
    }

    public DPObject city() {
        if (hasLocation()) {
            return this.city;
        }
        return null;
    }

    public boolean hasLocation() {
        return this.hasLocation;
    }

    public DPObject location() {
        if (hasLocation()) {
            return this.location;
        }
        return null;
    }

    public GPSCoordinate offsetCoordinate() {
        if (hasLocation()) {
            return this.offsetCoord;
        }
        return null;
    }

    public GPSCoordinate realCoordinate() {
        if (hasLocation()) {
            return this.realCoord;
        }
        return null;
    }

    /**
     * Runs only while status is positive, with a fixed 4000 ms delay; removing pending messages
     * first keeps a single result in flight. It returns true even when it does nothing.
     */
    public boolean refresh() {
        if (this.status > 0) {
            this.status = STATUS_LOCATING;
            dispatchChanged();
            this.handler.removeMessages(1);
            this.handler.sendEmptyMessageDelayed(1, 4000);
        }
        return true;
    }

    public void removeListener(LocationListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Both arguments are ignored.
     */
    @Override
    public void selectCoordinate(int type, GPSCoordinate coordinate) {
    }

    /**
     * Acts only when status is zero or below, and status starts at 0. The delay is nextInt(5000) +
     * 2000, so it falls between 2000 and 6999 ms.
     */
    public boolean start() {
        if (this.status <= 0) {
            this.status = STATUS_LOCATING;
            this.hasLocation = false;
            dispatchChanged();
            this.handler.removeMessages(1);
            this.handler.sendEmptyMessageDelayed(1, (long) (this.rand.nextInt(5000) + 2000));
        }
        return true;
    }

    public int status() {
        return this.status;
    }

    /**
     * Cancelling the pending message stops a result from arriving after stop.
     */
    public void stop() {
        this.status = STATUS_IDLE;
        this.hasLocation = false;
        dispatchChanged();
        this.handler.removeMessages(1);
    }
}
