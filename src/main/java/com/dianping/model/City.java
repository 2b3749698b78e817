package com.dianping.model;

import com.dianping.archive.DPObject;

/**
 * A city read from a "City" DPObject (ID, Name, Lat, Lng).
 */
public class City {

    private final int id;
    private final String name;
    private final double lat;
    private final double lng;

    public City(int id, String name, double lat, double lng) {
        this.id = id;
        this.name = name;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * From a "City" object; null gives null.
     */
    public static City from(DPObject city) {
        if (city == null) {
            return null;
        }
        return new City(city.getInt("ID"), city.getString("Name"), city.getDouble("Lat"), city.getDouble("Lng"));
    }

    public int id() {
        return id;
    }

    public double latitude() {
        return lat;
    }

    public double longitude() {
        return lng;
    }

    @Override
    public String toString() {
        return "City(" + id + " " + name + ")";
    }
}
