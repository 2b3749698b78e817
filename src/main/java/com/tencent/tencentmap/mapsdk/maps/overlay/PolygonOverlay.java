/*
 * Draws a filled, outlined polygon with OpenGL ES 1.x from geographic points. Points are stored in
 * geoPoints, and release() projects them to screen-space xyz vertices held in two float buffers,
 * relative to the map center pixel captured at construction. draw() rebuilds those buffers once
 * onAttach has marked the overlay dirty. It then scales by the current zoom and translates by how
 * far the map center has moved, so vertices are not reprojected on every frame. The fill is a
 * triangle fan and the outline a line loop over the same vertices.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Color;
import android.graphics.PointF;

import com.tencent.map.gl.TextureUtils;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class PolygonOverlay extends GLOverlay {
    private MapOverlayView mapView = null;
    private List<GeoPoint> geoPoints = new ArrayList();
    protected FloatBuffer vertexBuffer;
    private List<PointF> screenPoints = null;
    /**
     * Set by onAttach and consumed by draw(), which clears it and calls release() once to rebuild
     * the vertex buffers.
     */
    private boolean dirty = false;
    /**
     * Map center pixel at construction; every projected vertex and the pan offset in
     * applyTranslation are measured against it.
     */
    private ScreenPoint center;
    private FloatBuffer fillBuffer;

    public PolygonOverlay(MapOverlayView glview) {
        mapView = glview;
        // The center is captured once, so vertices built later share this reference and
        // applyTranslation offsets them by any later movement of the map center.
        center = mapView.getMapController().getCenterPixelInto(null);
    }

    /**
     * Replaces the stored points with the non-null entries of ptsAdd in reverse order, so [A, B,
     * C] is stored as [C, B, A]. release() walks the list backwards again, so the vertices come
     * out in the caller's order. A null ptsAdd just empties the list.
     */
    public void setGeoPoints(List<GeoPoint> ptsAdd) {
        if (geoPoints != null) {
            geoPoints.clear();
            if (ptsAdd != null) {
                int size = ptsAdd.size();
                if (size > 0) {
                    for (int i = size - 1; i >= 0; i--) {
                        GeoPoint geoPt = ptsAdd.get(i);
                        if (geoPt != null) {
                            geoPoints.add(geoPt);
                        }
                    }
                }
            }
        }
    }

    public void applyOptions(PolygonOptions opts) {
        if (opts != null) {
            setFillColor(opts.getFillColor());
            setColor(opts.getStrokeColor());
            setStrokeWidth(opts.getStrokeWidth());
            setZIndex(opts.getZIndex());
            setVisible(opts.isVisible());
            List<LatLng> listLatlng = opts.getPoints();
            setLatLngPoints(listLatlng);
        }
    }

    /**
     * Converts each non-null LatLng and drops conversions that return null; a null or empty list
     * leaves the current points untouched.
     */
    private void setLatLngPoints(List<LatLng> listlatlngs) {
        if (listlatlngs != null) {
            int iLatLngSize = listlatlngs.size();
            if (iLatLngSize > 0) {
                ArrayList<GeoPoint> geoPts = new ArrayList();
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

    @Override
    public void draw(GL10 gl) {
        if (isVisible()) {
            if (dirty) {
                dirty = false;
                release();
            }
            // Both buffers stay null until release() has run with at least three points, so until
            // then nothing is drawn.
            if (fillBuffer != null && vertexBuffer != null) {
                gl.glPushMatrix();
                // The zoom ratio times the GL scale is applied uniformly; because glTranslatef
                // follows, the translation offset is scaled along with the vertices.
                float scaleLevels = (float) getZoomScale();
                gl.glScalef(scaleLevels, scaleLevels, scaleLevels);
                applyTranslation(gl);
                drawFill(gl);
                drawStroke(gl);
                // Resets the current color to opaque white so later drawing does not inherit the
                // stroke color.
                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                gl.glPopMatrix();
            }
        }
    }

    @Override
    public boolean onTap(float x, float y) {
        return false;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    /**
     * With three or more points, projects each non-null point to screen coordinates and creates
     * new fill and vertex buffers from one vertex array. With fewer, screenPoints is emptied and
     * the buffers keep whatever they held before.
     */
    @Override
    public void release() {
        if (screenPoints == null) {
            screenPoints = new ArrayList();
        } else {
            screenPoints.clear();
        }
        int iSize = geoPoints.size();
        if (iSize >= 3) {
            // Walks backwards to undo the reversal done by setGeoPoints.
            for (int i = iSize - 1; i >= 0; i--) {
                GeoPoint geoPt = geoPoints.get(i);
                if (geoPt != null) {
                    PointF ptF = geoToScreen(geoPt);
                    screenPoints.add(ptF);
                }
            }
            float[] vertices = toVertexArray();
            if (this.fillBuffer != null) {
                ((Buffer) this.fillBuffer).clear();
            }
            this.fillBuffer = TextureUtils.toFloatBuffer(vertices);
            vertexBuffer = TextureUtils.toFloatBuffer(vertices);
        }
    }

    public void drawStroke(GL10 gl) {
        float fStrokeAlpha = GeoUtils.colorComponentToFloat(Color.alpha(strokeColor));
        float fStrokeRed = GeoUtils.colorComponentToFloat(Color.red(strokeColor));
        float fStrokeGreen = GeoUtils.colorComponentToFloat(Color.green(strokeColor));
        float fStrokeBlue = GeoUtils.colorComponentToFloat(Color.blue(strokeColor));
        gl.glColor4f(fStrokeRed, fStrokeGreen, fStrokeBlue, fStrokeAlpha);
        gl.glLineWidth(strokeWidth);
        // Stride 0 matches the tightly packed xyz triples from toVertexArray.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        // Texturing is off for the flat-colored line loop and is switched back on afterwards.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        // The vertex count comes from screenPoints, which was filled in the same release() call
        // that built vertexBuffer.
        gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, screenPoints.size());
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    private void drawFill(GL10 gl) {
        float fFillAlpha = GeoUtils.colorComponentToFloat(Color.alpha(fillColor));
        float fFillRed = GeoUtils.colorComponentToFloat(Color.red(fillColor));
        float fFillGreen = GeoUtils.colorComponentToFloat(Color.green(fillColor));
        float fFillBlue = GeoUtils.colorComponentToFloat(Color.blue(fillColor));
        gl.glColor4f(fFillRed, fFillGreen, fFillBlue, fFillAlpha);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.fillBuffer);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        int iPtSize = screenPoints.size();
        // A triangle fan fans out from the first vertex. Shapes that are not convex around that
        // vertex will not fill as drawn.
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, iPtSize);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    /**
     * Multiplies the controller's zoom ratio by its GL scale; for example 2.0 and 1.5 give 3.0.
     */
    private double getZoomScale() {
        double scale = mapView.getMapController().getZoomRatio();
        double glScale = mapView.getMapController().getGlScale();
        return scale * glScale;
    }

    /**
     * Shifts the drawing by the difference between the construction-time center and the current
     * center, both converted with pixelToScreen; if the map has not moved the offset is (0, 0).
     */
    private void applyTranslation(GL10 gl) {
        ScreenPoint start = pixelToScreen(center);
        ScreenPoint curCenter = mapView.getMapController().getCenterPixelInto(null);
        ScreenPoint current = pixelToScreen(curCenter);
        PointF needTranslate = new PointF((float) (start.screenX - current.screenX), (float) (start.screenY - current.screenY));
        gl.glTranslatef(needTranslate.x, needTranslate.y, 0.0f);
    }

    /**
     * Packs screenPoints as consecutive x, y, z floats with z fixed at 0, so four points give a
     * 12-element array with the third point at indexes 6 to 8.
     */
    public float[] toVertexArray() {
        float[] array = new float[(screenPoints.size() * 3)];
        for (int index = 0; index < screenPoints.size(); index++) {
            int startIndex = index * 3;
            array[startIndex + 0] = screenPoints.get(index).x;
            array[startIndex + 1] = screenPoints.get(index).y;
            array[startIndex + 2] = 0.0f;
        }
        return array;
    }

    /**
     * Goes from geographic point to world pixel through the map controller, then to the centered,
     * y-up space the vertices use.
     */
    protected PointF geoToScreen(GeoPoint geoPoint) {
        ScreenPoint pixels = mapView.getMapController().geoToWorldPixel(geoPoint, null);
        ScreenPoint p = pixelToScreen(pixels);
        PointF ptF = new PointF((float) p.screenX, (float) p.screenY);
        return ptF;
    }

    /**
     * Maps a world pixel to screen pixels relative to the stored center, then moves the origin to
     * the screen middle and flips y to point up. With a half width of 540, a half height of 960
     * and the screen point (600, 900), the result is (60, 60).
     */
    private ScreenPoint pixelToScreen(ScreenPoint pixels) {
        ScreenPoint p = mapView.getMapController().mapPixelToScreenAt(pixels, center, null);
        double x = p.screenX - TextureUtils.halfScreenWidth;
        double y = TextureUtils.halfScreenHeight - p.screenY;
        ScreenPoint pixelToScreen = new ScreenPoint(x, y);
        return pixelToScreen;
    }

    @Override
    public void onAttach() {
        super.onAttach();
        // Forces the next draw() to rebuild the vertex buffers.
        dirty = true;
    }

    /**
     * Clears and nulls the points, buffers, stored center and map view reference.
     */
    @Override
    public void release2() {
        if (geoPoints != null) {
            geoPoints.clear();
            geoPoints = null;
        }
        if (screenPoints != null) {
            screenPoints.clear();
            screenPoints = null;
        }
        if (center != null) {
            center = null;
        }
        if (fillBuffer != null) {
            ((Buffer) fillBuffer).clear();
            fillBuffer = null;
        }
        if (vertexBuffer != null) {
            ((Buffer) vertexBuffer).clear();
            vertexBuffer = null;
        }
        mapView = null;
    }
}
