/*
 * Turns a LineData polyline into a native engine line. It packs one JNI.RouteInfo record per
 * colored segment and projects every GeoPoint to integer engine coordinates. Both are passed to
 * MapEngine2.createLine through the MapContext.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Point;

import com.tencent.map.gl.JNI;
import com.tencent.map.gl.TextureCache;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class LineDrawer {
    private MapContext mapContext;
    private TextureCache textureCache;
    private GL10 gl;

    LineDrawer(MapContext context, TextureCache textureCache) {
        this.mapContext = context;
        this.textureCache = textureCache;
    }

    void setGl(GL10 gl) {
        this.gl = gl;
    }

    public float getScale() {
        return mapContext.getController().getEngineScale();
    }

    /**
     * Needs at least one start index and one color; with none, last is -1 and the array access
     * throws. Extra entries in the longer of the two arrays are ignored.
     */
    public int drawLine(LineData lineData) {
        ArrayList<GeoPoint> points = lineData.getPoints();
        int pointSize = points.size();

        int[] lineIndex = lineData.getStartIndexes();
        int[] lineColor = lineData.getColors();
        int indSize = Math.min(lineIndex.length, lineColor.length);
        int last = indSize - 1;
        int[] xs = new int[pointSize];
        int[] ys = new int[pointSize];
        byte[][] segs = new byte[indSize][];
        // Each record stores this segment's start index in styleId, the next segment's start in
        // colorValue and its color in lineWidth. Example: starts {0, 5}, colors {c0, c1}, 10
        // points give (0, 5, c0) and (5, 9, c1).
        for(int i = 0 ; i < last ; i++) {
            JNI.RouteInfo seg = new JNI.RouteInfo();
            seg.styleId = lineIndex[i];
            seg.colorValue = lineIndex[i + 1];
            seg.lineWidth = lineColor[i];
            seg.layer = 0;
            seg.name = "";
            segs[i] = seg.toBytes();
        }

        JNI.RouteInfo seg = new JNI.RouteInfo();
        seg.styleId = lineIndex[last];
        // The final segment runs to the last point.
        seg.colorValue = pointSize - 1;
        seg.lineWidth = lineColor[last];
        seg.layer = 0;
        seg.name = "";
        segs[last] = seg.toBytes();

        for(int i = 0; i < pointSize ; i++) {
            Point p = MercatorProjection.toEnginePoint(points.get(i));
            xs[i] = p.x;
            ys[i] = p.y;
        }

        return mapContext.getEngine().createLine(xs, ys, pointSize, segs, indSize, lineData.getWidth());
    }
}
