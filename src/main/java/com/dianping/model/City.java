package com.dianping.model;

import com.dianping.archive.DPObject;

/**
 * A city read from a "City" DPObject (ID, Name).
 */
public class City {

    private final int id;
    private final String name;

    public City(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * From a "City" object; null gives null.
     */
    public static City from(DPObject city) {
        if (city == null) {
            return null;
        }
        return new City(city.getInt("ID"), city.getString("Name"));
    }

    public int id() {
        return id;
    }

    @Override
    public String toString() {
        return "City(" + id + " " + name + ")";
    }
}
