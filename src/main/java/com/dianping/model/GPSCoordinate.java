package com.dianping.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A position fix: latitude and longitude in degrees, accuracy in metres, the provider that gave it
 * ("gps", "network", ...) and its age. timeOffset is the age of the fix in milliseconds when this
 * object was made; isFresh adds the time passed since.
 */
public class GPSCoordinate implements Parcelable {

    /**
     * "No result": a non-null coordinate whose isValid() is false.
     */
    public static final GPSCoordinate NULL = new GPSCoordinate(0, 0, 0, 0, "null", false);

    private static final double EARTH_RADIUS = 6378137.0;

    private final double latitude;
    private final double longitude;
    private final int accuracy;
    private final long timeOffset;
    private final String source;
    private final boolean valid;
    /**
     * SystemClock.elapsedRealtime() when this object was made.
     */
    private final long created;

    public GPSCoordinate(double latitude, double longitude) {
        this(latitude, longitude, 0, 0, null, true);
    }

    public GPSCoordinate(double latitude, double longitude, int accuracy, long timeOffset, String source) {
        this(latitude, longitude, accuracy, timeOffset, source, true);
    }

    /**
     * From an Android fix. A fix that carries no time is taken as new.
     */
    public GPSCoordinate(android.location.Location location) {
        this(location.getLatitude(), location.getLongitude(), (int) location.getAccuracy(),
                ageOf(location), location.getProvider(), true);
    }

    private GPSCoordinate(double latitude, double longitude, int accuracy, long timeOffset, String source, boolean valid) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timeOffset = timeOffset;
        this.source = source;
        this.valid = valid;
        this.created = SystemClock.elapsedRealtime();
    }

    private static long ageOf(android.location.Location location) {
        long age = 0;
        if (location.getElapsedRealtimeNanos() > 0) {
            age = SystemClock.elapsedRealtime() - location.getElapsedRealtimeNanos() / 1000000L;
        } else if (location.getTime() > 0) {
            age = System.currentTimeMillis() - location.getTime();
        }
        return Math.max(0, age);
    }

    public double latitude() {
        return latitude;
    }

    public double longitude() {
        return longitude;
    }

    /**
     * Latitude with up to 6 decimals and a dot, for URLs.
     */
    public String latitudeString() {
        return format(latitude);
    }

    /**
     * Longitude with up to 6 decimals and a dot, for URLs.
     */
    public String longitudeString() {
        return format(longitude);
    }

    public int accuracy() {
        return accuracy;
    }

    public long timeOffset() {
        return timeOffset;
    }

    public String source() {
        return source;
    }

    /**
     * True when the fix is younger than maxAge milliseconds now.
     */
    public boolean isFresh(int maxAge) {
        long age = timeOffset + (SystemClock.elapsedRealtime() - created);
        return age < maxAge;
    }

    /**
     * False for NULL and for coordinates out of range or at exactly (0, 0).
     */
    public boolean isValid() {
        return valid && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
    }

    /**
     * Great-circle distance in metres.
     */
    public double distanceTo(GPSCoordinate other) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String format(double d) {
        DecimalFormat fmt = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
        return fmt.format(d);
    }

    @Override
    public String toString() {
        return "(" + latitudeString() + "," + longitudeString() + " acc=" + accuracy + " src=" + source
                + " age=" + timeOffset + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The age is written as of now, so it stays right after the trip.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeInt(accuracy);
        out.writeLong(timeOffset + (SystemClock.elapsedRealtime() - created));
        out.writeString(source);
        out.writeInt(valid ? 1 : 0);
    }

    public static final Parcelable.Creator<GPSCoordinate> CREATOR = new Parcelable.Creator<GPSCoordinate>() {
        @Override
        public GPSCoordinate createFromParcel(Parcel in) {
            return new GPSCoordinate(in.readDouble(), in.readDouble(), in.readInt(), in.readLong(),
                    in.readString(), in.readInt() != 0);
        }

        @Override
        public GPSCoordinate[] newArray(int size) {
            return new GPSCoordinate[size];
        }
    };
}
