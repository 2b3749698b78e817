/*
 * Holds a polyline's geographic points and style and hands them to the map renderer as a LineData
 * item, since draw() itself does nothing. applyOptions or setPoints store the points. release()
 * removes any item added earlier and adds a fresh one when the line is visible and has two or more
 * points. The color passed to the renderer is a small style index chosen by normalizeStyle, not an
 * ARGB value.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * 折线覆盖物
 *
 */
public class PolylineOverlay extends GLOverlay {
    /**
     * Item currently registered with the renderer, or null; kept so it can be removed before a
     * replacement is added.
     */
    private LineData renderItem = null;
    private ArrayList<GeoPoint> geoPoints = null;

    private MapOverlayView mapView = null;

    public PolylineOverlay(MapOverlayView map) {
        super();
        mapView = map;
    }

    /**
     * 设置折线点
     * @param listlatlngs 点序列
     */
    public void setPoints(List<LatLng> listlatlngs) {

        // Null LatLngs and failed conversions are skipped; a null or empty list leaves the
        // previous points in place.
        if (listlatlngs != null) {
            int iLatLngSize = listlatlngs.size();
            if (iLatLngSize > 0) {
                ArrayList<GeoPoint> geoPts = new ArrayList<GeoPoint>();
                for (int i = 0; i < iLatLngSize; i++) {
                    LatLng latlng = listlatlngs.get(i);
                    if (latlng != null) {
                        GeoPoint geoPt = GeoUtils.toGeoPoint(latlng);
                        if (geoPt != null) {
                            geoPts.add(geoPt);
                        }
                    }
                }
                setGeoPoints(geoPts);
            }
        }
    }

    /**
     * 应用折线参数配置
     * @param opts 配置
     */
    public void applyOptions(PolylineOptions opts) {

        if (opts != null) {
            setStrokeWidth(opts.getWidth());
            setColor(opts.getColor());
            setZIndex(opts.getZIndex());
            setVisible(opts.isVisible());

            List<LatLng> listLatlngs = opts.getPoints();
            setPoints(listLatlngs);
        }
    }

    @Override
    public void setColor(int color) {

        // strokeColor is overwritten with the style index after the superclass has stored the raw
        // value.
        super.setColor(color);
        strokeColor = normalizeStyle(color);
    }

    @Override
    public void draw(GL10 gl) {
        // do nothing
    }

    @Override
    public boolean onTap(float screenX, float screenY) {
        return false;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Copies listPts into geoPoints; an empty or null list is ignored rather than clearing the
     * line.
     */
    private void setGeoPoints(ArrayList<GeoPoint> listPts) {

        if (listPts != null) {
            int iAddSize = listPts.size();
            if (iAddSize > 0) {

                if (geoPoints == null) {
                    geoPoints = new ArrayList<GeoPoint>();
                } else {
                    geoPoints.clear();
                }
                geoPoints.addAll(listPts);
            }
        }
    }

    @Override
    public void release() {
        addOverlay();
    }

    /**
     * Removing first means repeated release() calls leave at most one item with the renderer; a
     * hidden line, or one with fewer than two points, ends with none.
     */
    private void addOverlay() {

        removeOverlay();

        if (visible && geoPoints != null) {
            int iPtsCount = geoPoints.size();
            if (iPtsCount >= 2) {
                renderItem = new LineData(buildRenderOptions());
                mapView.getRenderer().addLine(renderItem);
            }
        }
    }

    private void removeOverlay() {
        if (renderItem != null) {
            mapView.getRenderer().removeLine(renderItem);
            renderItem = null;
        }
    }

    /**
     * Passes through 0, 1, 2, 4, 5, 6 and 7 and maps every other value, including 3 and any ARGB
     * color such as 0xFFFF0000, to 5.
     */
    private int normalizeStyle(int color) {
        int result = 5;
        switch (color) {
        case 0:
            result = 0;
            break;
        case 1:
            result = 1;
            break;
        case 2:
            result = 2;
            break;
        case 4:
            result = 4;
            break;
        case 5:
            result = 5;
            break;
        case 6:
            result = 6;
            break;
        case 7:
            result = 7;
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * segs is a 2 by 1 array: row 0 holds the single color and row 1 the start index 0, so the
     * whole line is one segment from the first point in strokeColor's style.
     */
    private PolylineOptionsBuilder buildRenderOptions() {
        PolylineOptionsBuilder ops = new PolylineOptionsBuilder();
        ops.setArrow(false);
        ops.setPoints(geoPoints);
        ops.setLineWidth(strokeWidth);

        int[] sizes = { 2, 1 };
        int[][] segs = (int[][]) Array.newInstance(int.class, sizes);
        segs[0][0] = strokeColor;
        segs[1][0] = 0;
        ops.setStartIndexes(segs[1]);
        ops.setColors(segs[0]);
        return ops;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PolylineOverlay)) {
            return false;
        }
        PolylineOverlay other = (PolylineOverlay) o;
        // Two overlays are equal when their overlayId values match.
        return overlayId.equals(other.overlayId);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public void release2() {
        // The renderer item is removed first because removeOverlay needs mapView, which is cleared
        // last.
        removeOverlay();
        if (geoPoints != null) {
            geoPoints.clear();
            geoPoints = null;
        }
        mapView = null;
    }
}
