package com.dianping.model;

import com.dianping.archive.DPObject;

/**
 * A city read from a "City" DPObject (ID, Name, Lat, Lng).
 */
public class City {

    private final int id;
    private final String name;
    private final double latitude;
    private final double longitude;

    public City(int id, String name, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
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

    public String name() {
        return name;
    }

    public double latitude() {
        return latitude;
    }

    public double longitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "City(" + id + " " + name + ")";
    }
}
