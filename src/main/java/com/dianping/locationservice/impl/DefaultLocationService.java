/*
 * Finds the device position through Android's LocationManager and resolves it into a Location
 * DPObject (address, city, offset coordinate) by sending a location.bin request on the mapi
 * service. start() picks one of three paths: it reuses a server result cached less than EXPIRE
 * ago, takes a fresh last-known fix, or registers for provider updates with a TIMEOUT watchdog. A
 * fix reaches startRequest, and the server reply lands in onRequestFinish, or in onRequestFailed,
 * which builds a fallback location and schedules a retry. Every state change is broadcast through
 * dispatchChanged. Callbacks arriving while status is zero or below are ignored.
 */
package com.dianping.locationservice.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.dataservice.mapi.impl.DefaultMApiService;
import com.dianping.locationservice.LocationService;
import com.dianping.model.GPSCoordinate;
import com.dianping.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DefaultLocationService implements LocationService, LocationListener, MApiRequestHandler {

    // implementation id sent to the location server
    private static final int IMPL = 0;
    private static final String TAG = "location";
    /**
     * Milliseconds (60 s) the providers get to deliver a fix before timeoutHandler marks the
     * attempt failed.
     */
    private static final int TIMEOUT = 60000;
    /**
     * Maximum age in milliseconds (5 min), used both for reusing the cached server result and for
     * accepting a last-known provider fix.
     */
    private static final int EXPIRE = 300000;
    private Context context;
    private MApiService mapi;
    private LocationManager locationManager;
    /**
     * ArrayList.add does not check for duplicates, so a listener added twice is notified twice;
     * remove drops one occurrence.
     */
    private final ArrayList<com.dianping.locationservice.LocationListener> listeners;

    /**
     * Raw fix of the current attempt; it can be set while the server request is still pending and
     * location is null.
     */
    private GPSCoordinate coordinate;
    private GPSCoordinate offsetCoordinate;
    private DPObject location;
    private int status;
    /**
     * The single outstanding server request; each path that starts or resets an attempt aborts it
     * first.
     */
    private MApiRequest request;

    /**
     * Snapshot of the last successful server reply, timed with elapsedRealtime so wall-clock
     * changes do not affect expiry; stop() keeps it, refresh() clears it.
     */
    private long cachedTime;
    private GPSCoordinate cachedCoordinate;
    private GPSCoordinate cachedOffsetCoordinate;
    private DPObject cachedLocation;

    /**
     * Reflectively calls a public getService(String) on the context's class with "mapi"; any
     * exception, including a failed cast, falls back to a private DefaultMApiService.
     * locationManager is obtained later, in start().
     */
    public DefaultLocationService(Context context) {
        this.context = context;
        try {
            // for DPApplication
            this.mapi = (MApiService) context.getClass().getMethod("getService", String.class).invoke(context, "mapi");
        } catch (Exception ex) {
            // for other OEM
            Log.w(TAG, "unable to get mapi service from context, create my own", ex);
            this.mapi = new DefaultMApiService(context, "MApi 1.0 (com.dianping.v1 5.0; Android 4.0)", null, null, null, null, null, null);
        }

        this.listeners = new ArrayList<com.dianping.locationservice.LocationListener>();
    }

    /**
     * locationManager stays null until start(), so refresh() before start() finds no provider
     * enabled and reports failure.
     */
    public DefaultLocationService(Context context, MApiService mapiService) {
        this.context = context;
        this.mapi = mapiService;
        this.listeners = new ArrayList<com.dianping.locationservice.LocationListener>();
    }

    private void dispatchChanged() {
        for (com.dianping.locationservice.LocationListener listener : listeners)
            listener.onLocationChanged(this);
    }

    /**
     * Any exception, including a null locationManager or a permission error, is reported as the
     * provider being disabled.
     */
    private boolean isProviderEnabled(String provider) {
        try {
            return locationManager.isProviderEnabled(provider);
        } catch (Exception ex) {
            Log.e(TAG, "isProviderEnabled fail", ex);
            return false;
        }
    }

    /**
     * Without a coordinate there is nothing to send; otherwise the previous request is aborted so
     * at most one reply can arrive, and the query carries latitude, longitude, accuracy, source
     * and IMPL.
     */
    private void startRequest() {
        if (coordinate == null)
            return;

        if (request != null)
            mapi.abort(request, this, true);

        request = BasicMApiRequest.mapiGet("http://location-api.example/location.bin?lat=" + coordinate.latitudeString() + "&lng=" + coordinate.longitudeString() + "&accuracy=" + coordinate.accuracy() + "&source=" + coordinate.source() + "&impl=" + IMPL, CacheType.NORMAL);
        mapi.exec(request, this);
    }

    @Override
    public void addListener(com.dianping.locationservice.LocationListener listener) {
        listeners.add(listener);
    }

    @Override
    public String address() {
        return location == null ? null : location.getString("Address");
    }

    @Override
    public DPObject city() {
        return location == null ? null : location.getObject("City");
    }

    @Override
    public boolean hasLocation() {
        return location != null;
    }

    @Override
    public DPObject location() {
        return location;
    }

    @Override
    public GPSCoordinate offsetCoordinate() {
        // Returns null until a location exists, even if a fix is already held, so callers see
        // either both coordinates or none.
        return location == null ? null : offsetCoordinate;
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Ignores fixes after stop(); while active, the first fix from either provider ends
        // listening, because updates are removed and the timeout cancelled.
        if (status <= 0)
            return;

        coordinate = new GPSCoordinate(loc);
        startRequest();
        locationManager.removeUpdates(this);
        timeoutHandler.removeMessages(0);
        Log.i(TAG, "android.location.LocationManager return location " + coordinate);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        // A late failure after stop() or refresh() finds status or coordinate reset and is
        // dropped.
        if (status <= 0 || coordinate == null)
            return;

        // Failure still counts as located, so hasLocation() becomes true with a location built
        // from the raw coordinate.
        status = STATUS_LOCATED;
        offsetCoordinate = coordinate;

        // fall back to the raw coordinate, shown as "(lat,lng)"
        DPObject.Editor edit = new DPObject("Location").edit();
        // "#.00" always gives two decimals with half-even rounding, e.g. latitude 31.2304 and
        // longitude 121.4737 give the address "(31.23,121.47)".
        DecimalFormat df = new DecimalFormat("#.00");
        location = edit.putDouble("Lat", coordinate.latitude()).putDouble("Lng", coordinate.longitude()).putDouble("OffsetLat", offsetCoordinate.latitude()).putDouble("OffsetLng", offsetCoordinate.longitude()).putString("Address", "(" + df.format(coordinate.latitude()) + "," + df.format(coordinate.longitude()) + ")").putInt("Accuracy", coordinate.accuracy()).putString("Source", coordinate.source()).generate();
        // Retried after 15000 ms only if retryHandler still finds the service located with a
        // coordinate; the new request aborts the stale one.
        retryHandler.sendEmptyMessageDelayed(0, 15000);
        dispatchChanged();
        Log.i(TAG, "location.bin request fail, will retry in 15s");
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        if (status <= 0 || coordinate == null)
            return;

        // A result that is not a Location DPObject takes the failure path, so it also gets the
        // fallback address and the retry.
        if (!(resp.result() instanceof DPObject) || !((DPObject) resp.result()).isClass("Location")) {
            onRequestFailed(req, resp);
            Log.i(TAG, "location.bin request return illegal result");
            return;
        }

        status = STATUS_LOCATED;
        cachedTime = SystemClock.elapsedRealtime();
        cachedCoordinate = coordinate;
        cachedLocation = location = (DPObject) resp.result();
        // The offset coordinate takes OffsetLat/OffsetLng from the server but keeps accuracy,
        // timeOffset and source from the raw fix.
        cachedOffsetCoordinate = offsetCoordinate = new GPSCoordinate(location.getDouble("OffsetLat"), location.getDouble("OffsetLng"), coordinate.accuracy(), coordinate.timeOffset(), coordinate.source());
        request = null;
        dispatchChanged();
        Log.i(TAG, "location.bin request finish " + address());
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public GPSCoordinate realCoordinate() {
        return location == null ? null : coordinate;
    }

    /**
     * Unlike start(), always discards the cache, ignores last-known fixes and waits for new
     * provider updates, so the result is never older than this call.
     */
    @Override
    public boolean refresh() {
        boolean hasGPS = isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean hasNetwork = isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!hasNetwork && !hasGPS) {
            status = STATUS_FAILED;
            dispatchChanged();
            Log.i(TAG, "fail to start, no provider enabled");
            return false;
        }

        cachedTime = 0;
        cachedCoordinate = null;
        cachedOffsetCoordinate = null;
        cachedLocation = null;
        status = STATUS_LOCATING;
        coordinate = null;
        offsetCoordinate = null;
        location = null;
        if (request != null) {
            mapi.abort(request, this, true);
            request = null;
        }
        // Pending retry and timeout messages from an earlier attempt are removed so they cannot
        // act on this one.
        retryHandler.removeMessages(0);
        timeoutHandler.removeMessages(0);
        if (hasNetwork)
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        if (hasGPS)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        timeoutHandler.sendEmptyMessageDelayed(0, TIMEOUT);
        dispatchChanged();
        return true;
    }

    @Override
    public void removeListener(com.dianping.locationservice.LocationListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void selectCoordinate(int position, GPSCoordinate selected) {
        // nothing to do
    }

    @Override
    public boolean start() {
        // Already active: returns true without restarting. The only false return is when no
        // provider is enabled; a failure to get the LocationManager returns true with
        // STATUS_FAILED.
        if (status > 0) {
            Log.i(TAG, "fail to start, status > 0");
            return true;
        }

        if (locationManager == null) {
            try {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            } catch (Exception ex) {
                Log.e(TAG, "unable to create android.location.LocationManager", ex);
                Toast.makeText(context, "无法获取定位服务，请检查权限是否完整", Toast.LENGTH_SHORT).show();
                status = STATUS_FAILED;
                dispatchChanged();
                return true;
            }
        }

        boolean hasGPS = isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean hasNetwork = isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!hasNetwork && !hasGPS) {
            status = STATUS_FAILED;
            dispatchChanged();
            Log.i(TAG, "fail to start, no provider enabled");
            return false;
        }

        long now = SystemClock.elapsedRealtime();
        long cachedElapsed = now - cachedTime;
        // Reuse the last server success while it is under EXPIRE old. cachedElapsed > 0 excludes a
        // result cached in the same millisecond; without a success there is nothing to reuse.
        if (cachedLocation != null && cachedElapsed > 0 && cachedElapsed < EXPIRE) {
            status = STATUS_LOCATED;
            coordinate = cachedCoordinate;
            offsetCoordinate = cachedOffsetCoordinate;
            location = cachedLocation;
            dispatchChanged();
            Log.i(TAG, "use cached location " + address());
            return true;
        }

        status = STATUS_LOCATING;
        coordinate = null;
        offsetCoordinate = null;
        location = null;
        if (request != null) {
            mapi.abort(request, this, true);
            request = null;
        }
        retryHandler.removeMessages(0);
        timeoutHandler.removeMessages(0);
        // Network is checked before GPS, so when both last-known fixes are fresh the GPS one
        // overwrites the network one.
        if (hasNetwork) {
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            GPSCoordinate networkCoordinate = networkLocation == null ? null : new GPSCoordinate(networkLocation);
            if (networkCoordinate != null && networkCoordinate.isFresh(EXPIRE)) {
                coordinate = networkCoordinate;
                Log.i(TAG, "network has lastKnownLocation " + networkCoordinate);
            }
        }
        if (hasGPS) {
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            GPSCoordinate gpsCoordinate = gpsLocation == null ? null : new GPSCoordinate(gpsLocation);
            if (gpsCoordinate != null && gpsCoordinate.isFresh(EXPIRE)) {
                coordinate = gpsCoordinate;
                Log.i(TAG, "gps has lastKnownLocation " + gpsCoordinate);
            }
        }
        // With no fresh fix the providers are asked for updates under the timeout; with one the
        // server is queried at once and no timeout is armed.
        if (coordinate == null) {
            if (hasNetwork)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            if (hasGPS)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            timeoutHandler.sendEmptyMessageDelayed(0, TIMEOUT);
        } else {
            startRequest();
        }
        // Listeners hear STATUS_LOCATING here, before any location exists.
        dispatchChanged();
        return true;
    }

    @Override
    public int status() {
        return status;
    }

    @Override
    public void stop() {
        // Status is reset so late provider or server callbacks are ignored; no listener is
        // notified, and the cache survives for a later start().
        status = STATUS_IDLE;
        coordinate = null;
        offsetCoordinate = null;
        location = null;
        if (request != null) {
            mapi.abort(request, this, true);
            request = null;
        }

        if (locationManager != null)
            locationManager.removeUpdates(this);

        retryHandler.removeMessages(0);
        timeoutHandler.removeMessages(0);
    }

    /**
     * Runs on the main looper; it resends only while still located with a coordinate, so a stop or
     * new attempt makes a leftover message harmless.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (status == STATUS_LOCATED && coordinate != null) {
                startRequest();
                Log.i(TAG, "retry request");
            }
        }
    };

    private final Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Gives up only if still locating with no fix; once a fix has arrived the pending
            // server request decides the outcome instead.
            if (status != STATUS_LOCATING || coordinate != null)
                return;

            locationManager.removeUpdates(DefaultLocationService.this);
            status = STATUS_FAILED;
            dispatchChanged();
            Toast.makeText(context, "暂时无法获取您的位置", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "timeout");
        }
    };
}
