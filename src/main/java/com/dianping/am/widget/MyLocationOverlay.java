/*
 * Map overlay holding at most one item, the user's current position, shown with a centred location
 * icon. Callers feed positions through onLocationChanged or setGeoPoint, each of which replaces
 * the item and calls populate(); size() and createItem() then report that single item, and
 * getMyLocation returns its point or null before the first position arrives.
 */
package com.dianping.am.widget;

import android.graphics.Canvas;

import com.dianping.am.R;
import com.dianping.archive.DPObject;
import com.dianping.map.IGeoPoint;
import com.dianping.map.IMapView;
import com.dianping.map.IOverlayItem;
import com.dianping.map.NVItemizedOverlay;
import com.dianping.map.NVMapFragment;

public class MyLocationOverlay extends NVItemizedOverlay {

    private NVMapFragment mMapFragment;
    private IOverlayItem mItem;

    public MyLocationOverlay(NVMapFragment fragment) {
        super(fragment, boundCenter(fragment.getResources().getDrawable(R.drawable.ic_current_loc)));
        mMapFragment = fragment;
    }

    public void setGeoPoint(IGeoPoint geoPoint) {
        // A new item is built on every update with the localized title and an empty snippet,
        // replacing any earlier one.
        mItem = mMapFragment
                .createOverlayItem(
                        geoPoint,
                        mMapFragment.getResources().getString(R.string.tip_myGPS),
                        "")
                .setMarker(
                        boundCenter(mMapFragment.getResources().getDrawable(
                                R.drawable.ic_current_loc)));

        populate();
    }

    /**
     * Coordinates come from the OffsetLat and OffsetLng fields, scaled by one million, with the
     * int cast dropping any remaining fraction; e.g. 31.2304 becomes 31230400.
     */
    public void onLocationChanged(DPObject location) {
        setGeoPoint(mMapFragment.createGeoPoint(
                (int) (location.getDouble("OffsetLat") * 1e6),
                (int) (location.getDouble("OffsetLng") * 1e6)));
    }

    public IGeoPoint getMyLocation() {
        return mItem == null ? null : mItem.getPoint();
    }

    @Override
    public void draw(Canvas canvas, IMapView mapView, boolean shadow) {
    }

    @Override
    public IOverlayItem createItem(int i) {
        return mItem;
    }

    @Override
    public int size() {
        return mItem == null ? 0 : 1;
    }
}
