/*
 * Part of the stand-in for the app's server, for running and testing here only: the place
 * endpoints (reverse geocoding and place search), computed from city.tsv's places. Not part of
 * the app.
 */
package standin;

import com.dianping.archive.DPObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class PlaceSearch {

    private PlaceSearch() {
    }

    /**
     * rgc.bin?lat&amp;lng (map coordinates) → "Location" {Lat, Lng, OffsetLat, OffsetLng (as sent),
     * Address (the nearest place's street address, "" without places), Road (that place's name),
     * Accuracy (metres from the point to that place)}.
     */
    static DPObject reverseGeocode(CityData data, ServerStandIn.Request r) {
        double lat = r.doubleParam("lat", 0);
        double lng = r.doubleParam("lng", 0);
        CityData.Place place = data.nearestPlace(lat, lng);
        return new DPObject("Location").edit()
                .putDouble("Lat", lat)
                .putDouble("Lng", lng)
                .putDouble("OffsetLat", lat)
                .putDouble("OffsetLng", lng)
                .putString("Address", place == null ? "" : place.address)
                .putString("Road", place == null ? "" : place.name)
                .putInt("Accuracy", place == null ? 0 : (int) Math.round(CityData.distance(lat, lng, place.lat, place.lng)))
                .generate();
    }

    /**
     * searchplaces.yp?keyword&amp;lat&amp;lng → places whose name holds the keyword, nearest to
     * lat/lng first: {Name (the place), Vicinity (its address), lat, lng}.
     */
    static DPObject[] byName(CityData data, ServerStandIn.Request r) {
        return search(data, r, true);
    }

    /**
     * searchgeolocation.yp?keyword → places whose street address holds the keyword, in file
     * order: {Name (the address), Vicinity (the place), lat, lng}.
     */
    static DPObject[] byAddress(CityData data, ServerStandIn.Request r) {
        return search(data, r, false);
    }

    private static DPObject[] search(CityData data, ServerStandIn.Request r, boolean byName) {
        String keyword = r.param("keyword") == null ? "" : r.param("keyword").trim();
        final double lat = r.doubleParam("lat", 0);
        final double lng = r.doubleParam("lng", 0);
        List<CityData.Place> found = new ArrayList<CityData.Place>();
        for (CityData.Place p : data.places) {
            if (!keyword.isEmpty() && (byName ? p.name : p.address).contains(keyword))
                found.add(p);
        }
        if (byName && (lat != 0 || lng != 0)) {
            Collections.sort(found, new Comparator<CityData.Place>() {
                @Override
                public int compare(CityData.Place a, CityData.Place b) {
                    return Double.compare(CityData.distance(lat, lng, a.lat, a.lng),
                            CityData.distance(lat, lng, b.lat, b.lng));
                }
            });
        }
        DPObject[] out = new DPObject[found.size()];
        for (int i = 0; i < out.length; i++) {
            CityData.Place p = found.get(i);
            out[i] = new DPObject("Place").edit()
                    .putString("Name", byName ? p.name : p.address)
                    .putString("Vicinity", byName ? p.address : p.name)
                    .putDouble("lat", p.lat)
                    .putDouble("lng", p.lng)
                    .generate();
        }
        return out;
    }
}
