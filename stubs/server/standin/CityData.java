/*
 * Stand-in for the app's server, for running and testing here only: the parsed data file
 * (city.tsv) that ServerStandIn computes its answers from. Not part of the app.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's data: one city, its categories, shops and places, the config keys and a few
 * server settings. Read from a plain tab-separated file (format described at the top of
 * city.tsv); the lists are unmodifiable once loaded.
 */
public final class CityData {

    /** Mean earth radius in metres, for {@link #distance}. */
    private static final double EARTH_RADIUS = 6371000.0;

    /** The city record: ID, Name, AreaCode, Lat, Lng, FirstChar, Flag. */
    public static final class City {
        public int id;
        public String name = "";
        public String areaCode = "";
        public double lat;
        public double lng;
        public int firstChar;
        public int flag;
    }

    /** A category: ID, ParentID (0 = a group), Name, and the shop CategoryIDs it also counts. */
    public static final class Category {
        public int id;
        public int parentId;
        public String name;
        /** Shop CategoryIDs besides its own ID that belong to it (e.g. 180 for -6 停车场). */
        public List<Integer> also = new ArrayList<Integer>();
        /** The categories whose ParentID is this one's ID, in file order. */
        public List<Category> children = new ArrayList<Category>();

        /** Whether a shop of the given CategoryID belongs to this category or to a child of it. */
        public boolean covers(int shopCategoryId) {
            if (shopCategoryId == id || also.contains(shopCategoryId))
                return true;
            for (Category child : children) {
                if (child.covers(shopCategoryId))
                    return true;
            }
            return false;
        }
    }

    /** A shop row, fields named as in the app's shop objects. */
    public static final class Shop {
        public int id;
        public String name;
        public String branchName;
        public String address;
        public int categoryId;
        public String categoryName;
        public double lat;
        public double lng;
        public String phoneNo;
        /** "&lt;price&gt; &lt;unit&gt;" for parking, else "". */
        public String parkingPrice;
        /** "abbr|decimalRGB;..." for metro stations, else "". */
        public String metroLineInfo;
        public String businessHour;
    }

    /** One direction of a metro line at a station: its first and last train ("" = unknown). */
    public static final class Timetable {
        /** The station's shop, whose ID is the station uid (the app's SourceShopId). */
        public int shopId;
        public String lineName;
        public String abbr;
        /** Decimal 0xRRGGBB, as in MetroLineInfo. */
        public String lineColor;
        public String target;
        public String firstTrain;
        public String lastTrain;
    }

    /** A named place (a landmark or a street corner), used for addresses. */
    public static final class Place {
        public String name;
        public String address;
        public double lat;
        public double lng;
    }

    /** A config key with its type letter: s String, i int, l long, d double, b boolean, f file. */
    public static final class ConfigEntry {
        public String name;
        public char type;
        public String value;
    }

    public final City city;
    public final List<Category> categories;
    public final List<Shop> shops;
    public final List<Place> places;
    public final List<ConfigEntry> config;
    /** Added to a raw device fix to give the map (offset) coordinates; see city.tsv. */
    public final double offsetLat;
    public final double offsetLng;
    /** Radius in metres within which gethomecategories counts a category's shops. */
    public final double radius;
    /** The metro timetables, in file order. */
    public final List<Timetable> timetables = new ArrayList<Timetable>();

    private CityData(City city, List<Category> categories, List<Shop> shops, List<Place> places,
                     List<ConfigEntry> config, double offsetLat, double offsetLng, double radius) {
        this.city = city;
        this.categories = Collections.unmodifiableList(categories);
        this.shops = Collections.unmodifiableList(shops);
        this.places = Collections.unmodifiableList(places);
        this.config = Collections.unmodifiableList(config);
        this.offsetLat = offsetLat;
        this.offsetLng = offsetLng;
        this.radius = radius;
    }

    /** Reads a data file in UTF-8. A malformed line fails with its line number. */
    public static CityData load(File file) throws IOException {
        List<Category> categories = new ArrayList<Category>();
        List<Shop> shops = new ArrayList<Shop>();
        List<Place> places = new ArrayList<Place>();
        List<ConfigEntry> config = new ArrayList<ConfigEntry>();
        List<Timetable> timetables = new ArrayList<Timetable>();
        double offsetLat = 0;
        double offsetLng = 0;
        double radius = 5000;
        City city = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                Charset.forName("UTF-8")));
        try {
            String line;
            int lineNo = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = line.split("\t", -1);
                try {
                    String kind = f[0];
                    if ("city".equals(kind)) {
                        city = new City();
                        city.id = Integer.parseInt(f[1]);
                        city.name = f[2];
                        city.areaCode = f[3];
                        city.lat = Double.parseDouble(f[4]);
                        city.lng = Double.parseDouble(f[5]);
                        city.firstChar = Integer.parseInt(f[6]);
                        city.flag = Integer.parseInt(f[7]);
                    } else if ("offset".equals(kind)) {
                        offsetLat = Double.parseDouble(f[1]);
                        offsetLng = Double.parseDouble(f[2]);
                    } else if ("radius".equals(kind)) {
                        radius = Double.parseDouble(f[1]);
                    } else if ("config".equals(kind)) {
                        ConfigEntry e = new ConfigEntry();
                        e.name = f[1];
                        e.type = f[2].charAt(0);
                        e.value = f[3];
                        config.add(e);
                    } else if ("category".equals(kind)) {
                        Category c = new Category();
                        c.id = Integer.parseInt(f[1]);
                        c.parentId = Integer.parseInt(f[2]);
                        c.name = f[3];
                        if (f.length > 4 && !f[4].isEmpty()) {
                            for (String id : f[4].split(","))
                                c.also.add(Integer.valueOf(id.trim()));
                        }
                        categories.add(c);
                    } else if ("shop".equals(kind)) {
                        Shop s = new Shop();
                        s.id = Integer.parseInt(f[1]);
                        s.name = f[2];
                        s.branchName = f[3];
                        s.address = f[4];
                        s.categoryId = Integer.parseInt(f[5]);
                        s.categoryName = f[6];
                        s.lat = Double.parseDouble(f[7]);
                        s.lng = Double.parseDouble(f[8]);
                        s.phoneNo = f[9];
                        s.parkingPrice = f[10];
                        s.metroLineInfo = f[11];
                        s.businessHour = f[12];
                        shops.add(s);
                    } else if ("timetable".equals(kind)) {
                        Timetable t = new Timetable();
                        t.shopId = Integer.parseInt(f[1]);
                        t.lineName = f[2];
                        t.abbr = f[3];
                        t.lineColor = f[4];
                        t.target = f[5];
                        t.firstTrain = f[6];
                        t.lastTrain = f[7];
                        timetables.add(t);
                    } else if ("place".equals(kind)) {
                        Place p = new Place();
                        p.name = f[1];
                        p.address = f[2];
                        p.lat = Double.parseDouble(f[3]);
                        p.lng = Double.parseDouble(f[4]);
                        places.add(p);
                    } else {
                        throw new IllegalArgumentException("unknown record type " + kind);
                    }
                } catch (RuntimeException ex) {
                    throw new IOException(file + ":" + lineNo + ": " + ex, ex);
                }
            }
        } finally {
            in.close();
        }
        if (city == null)
            throw new IOException(file + ": no city record");
        for (Category child : categories) {
            for (Category parent : categories) {
                if (child.parentId != 0 && parent.id == child.parentId)
                    parent.children.add(child);
            }
        }
        CityData data = new CityData(city, categories, shops, places, config, offsetLat, offsetLng, radius);
        data.timetables.addAll(timetables);
        return data;
    }

    /** The config entries by name, in file order. */
    /** The place nearest to the point, or null when there are none. */
    public Place nearestPlace(double lat, double lng) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : places) {
            double d = distance(lat, lng, p.lat, p.lng);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /** Great-circle (haversine) distance in metres between two points given in degrees. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
