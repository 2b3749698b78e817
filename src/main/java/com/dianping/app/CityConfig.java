package com.dianping.app;

import com.dianping.locationservice.LocationService;
import com.dianping.model.City;

/**
 * The current city: the city of the held location, else the last city seen, else DEFAULT_CITY.
 */
public class CityConfig {

    /**
     * Used before any location named a city: Shanghai, id 1 (the sample city the mock location
     * service also uses).
     */
    public static final City DEFAULT_CITY = new City(1, "上海", 31.23, 121.48);

    private final DPApplication app;
    private City lastCity;

    CityConfig(DPApplication app) {
        this.app = app;
    }

    /**
     * Never null.
     */
    public synchronized City currentCity() {
        LocationService ls = app.locationService();
        City located = ls == null ? null : City.from(ls.city());
        if (located != null) {
            lastCity = located;
        }
        return lastCity != null ? lastCity : DEFAULT_CITY;
    }
}
