package com.dianping.model;

import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.archive.DecodingFactory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A resolved location, read from a "Location" DPObject: Lat, Lng (device position), OffsetLat,
 * OffsetLng (map position), Accuracy (metres), Address, City. Get one with
 * dpObject.decodeToObject(Location.DECODER).
 */
public class Location {

    /**
     * Formats a coordinate for a URL: five decimals, dot separator (31.2304 gives "31.23040").
     * Not thread-safe; use it on the main thread.
     */
    public static final DecimalFormat FMT = new DecimalFormat("0.00000", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Builds a Location from a "Location" object.
     */
    public static final DecodingFactory<Location> DECODER = new DecodingFactory<Location>() {
        @Override
        public Location createInstance(DPObject obj) throws ArchiveException {
            return new Location(obj);
        }
    };

    private final double latitude;
    private final double longitude;
    private final double offsetLatitude;
    private final double offsetLongitude;
    private final int accuracy;
    private final String address;
    private final City city;

    /**
     * From a "Location" object. A missing field reads as 0 or null.
     */
    public Location(DPObject obj) throws ArchiveException {
        if (obj == null) {
            throw new ArchiveException("no Location object");
        }
        latitude = obj.getDouble("Lat");
        longitude = obj.getDouble("Lng");
        offsetLatitude = obj.getDouble("OffsetLat");
        offsetLongitude = obj.getDouble("OffsetLng");
        accuracy = obj.getInt("Accuracy");
        address = obj.getString("Address");
        city = City.from(obj.getObject("City"));
    }

    public double latitude() {
        return latitude;
    }

    public double longitude() {
        return longitude;
    }

    public double offsetLatitude() {
        return offsetLatitude;
    }

    public double offsetLongitude() {
        return offsetLongitude;
    }

    public int accuracy() {
        return accuracy;
    }

    public String address() {
        return address;
    }

    /**
     * The city of this location, or null.
     */
    public City city() {
        return city;
    }

    @Override
    public String toString() {
        return "Location(" + FMT.format(latitude) + "," + FMT.format(longitude) + " " + address + ")";
    }
}
