/*
 * Keeps the map camera (center, zoom level with a residual scale, rotation and skew) and converts
 * between geographic E6 coordinates, level-dependent Mercator pixels and screen points. Callers
 * rarely change the camera directly: they enqueue MapAction steps such as pans, per-frame scale
 * factors, angle deltas and center moves on an ActionQueue, which calls back into execute, and
 * dispatchAction applies each step. Camera changes run through updateWorldSize or clampCenter.
 * These reproject the center, clamp it to a fixed lat/lon box, notify listeners and push the
 * serialized engine parameters to param listeners through updateEngineParams. The engineParam
 * object, the mutable center GeoPoint and the cached trig values are shared state that all of
 * these paths read and write.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.tencent.map.gl.JNI;
import com.tencent.map.gl.Refreshable;
import com.tencent.map.gl.TextureUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Acts as the queue's executor through execute and as its timeout listener through onTimeout.
 */
public class MapCameraController implements MapMarkerInterface, ActionQueue.ActionExecutor, TimeoutListener {

    /**
     * Integer zoom level. setLevelAndCenter clamps it to getMinLevel()..getMaxLevel(), while
     * setScaleClamped derives it from the continuous engine scale as i + 4.
     */
    private int scaleLevel;
    /**
     * Current center as a mutable GeoPoint. clampCenter and the setCenter methods overwrite its
     * fields in place, and getCenter hands out this same object.
     */
    private GeoPoint center;

    /**
     * Level-dependent Mercator extent, rebuilt by updateWorldSize. At level 12, mapSizePixels is
     * (1 << 12) * 256 = 1,048,576, half is 524,288 and pixelsPerDegree is about 2912.7.
     */
    double mapSizePixels;
    double halfMapSizePixels;
    double pixelsPerDegree;
    double pixelsPerRadian;

    /**
     * Fixed extent of 256 * 4096 * 256 = 268,435,456 pixels that does not change with the level;
     * geoToWorldPixel and geoToEnginePoint compute with the same extent.
     */
    private double worldPixels = 256 * 4096 * 256;
    private double halfWorldPixels = worldPixels / 2;
    private double pixelsPerLngDegree = worldPixels / 360;
    private double pixelsPerLngRadian = worldPixels / (2 * Math.PI);

    /**
     * Camera state shared with the engine: centerX/centerY in level pixels, scale, rotate and skew
     * angles, mode, pitch and zoomLevel. getMapParamBytes serializes it.
     */
    private JNI.MapCameraParams engineParam;
    private List<Releasable> centerListeners;
    /**
     * Reusable snapshot lists. Each snapshot notifier refills its copy and iterates it, so
     * listeners run without the source list's lock held.
     */
    private List<Releasable> centerListenersCopy;
    private List<Refreshable> renderListeners;
    private ArrayList<ScaleListener> scaleListeners;
    private ArrayList<TimeoutListener> cameraListeners;
    private ArrayList<LevelListener> levelListeners;
    public OverlayController overlayController;
    private MapContext mapContext;
    private ArrayList<MapParamListener> paramListeners;
    /**
     * Filled once, on the first getCachedCenter call.
     */
    private GeoPoint cachedCenter;


    /**
     * Cached sin/cos of engineParam.rotateAngle and skewAngle. setRotateAngle, setSkewAngle and
     * resetTransform keep them in step so the coordinate transforms need no trig calls.
     */
    double rotateSin = 0.0F;
    double rotateCos = 1.0F;
    double skewSin = 0.0F;
    double skewCos = 1.0F;
    private double perspectiveSin = 0.0F; //透视sin
    private double perspectiveCos = 1.0F; //透视cos
    /**
     * Residual factor between engineParam.scale and the exact scale of scaleLevel. setScaleClamped
     * keeps it in [0.8, 1.6), and setLevel resets it to 1.
     */
    private float glScale = 1.0F;

    private ArrayList<DoubleValueListener> rotateListeners = new ArrayList<DoubleValueListener>();
    private ArrayList<AngleListener> skewListeners = new ArrayList<AngleListener>();
    private boolean enabled = true;
    /**
     * Paired stacks that restoreCamera pops together; the center is stored as a string and parsed
     * back with GeoPoint.fromString.
     */
    private Stack<JNI.MapCameraParams> paramStack = new Stack<JNI.MapCameraParams>();
    private Stack<String> centerStack = new Stack<String>();

    public ActionQueue actionQueue;
    public Handler handler = null;
    private Runnable levelChangeCallback = null;

    /**
     * Zoom button state, changed by updateZoomEnablement only when setScaleClamped moves to a new
     * level.
     */
    private boolean zoomInEnabled = true;
    private boolean zoomOutEnabled = true;

    /**
     * The Handler binds to the calling thread's Looper, so construction has to happen on a thread
     * that has one. actionObserver is a field initializer, which Java runs before this body, so it
     * is non-null when handed to the queue. Registering the queue as a camera listener lets
     * notifyCameraChanged reach it too.
     */
    public MapCameraController(MapContext mapContext) {
        this.mapContext = mapContext;
        engineParam = new JNI.MapCameraParams(1, 1);
        this.handler = new Handler();
        actionQueue = new ActionQueue(this);
        actionQueue.setTimeoutListener(this);
        actionQueue.setActionObserver(actionObserver);
        addCameraListener(actionQueue);
        overlayController = new OverlayController(mapContext);
    }

    public void start() {
        actionQueue.start();
    }

    public void stop() {
        actionQueue.stop();
    }

    /**
     * Adds a listener once; one already present (by equals) is ignored. The list is created on
     * first add.
     */
    public void addParamChangedListener(MapParamListener mapParamChangedListener) {
        if (paramListeners == null) {
            paramListeners = new ArrayList<MapParamListener>();
        }
        synchronized (paramListeners) {
            if (!paramListeners.contains(mapParamChangedListener)) {
                paramListeners.add(mapParamChangedListener);
            }
        }
    }

    /**
     * Passes the same byte array to every param listener while holding the list lock.
     * updateEngineParams is the usual caller, after each camera change.
     */
    public void notifyParamChanged(byte[] mapParamBytes) {

        if (paramListeners != null) {
            synchronized (paramListeners) {
                for (MapParamListener listener : paramListeners) {
                    listener.onMapParam(mapParamBytes);
                }
            }
        }
    }


    /**
     * Restores a saved camera by popping one entry from each stack. If a stack is empty, pop
     * throws and the catch ends the restore silently, leaving the steps that already ran applied.
     */
    public void restoreCamera() {
        try {
            JNI.MapCameraParams param = paramStack.pop();
            GeoPoint center = GeoPoint.fromString(centerStack.pop());
            setCenterE6(center.getLatE6(),center.getLonE6());
            setScaleValue(param.scale);
            // setRotateAngle and setSkewAngle add to the current angle, so the saved value minus
            // the current one is passed to land on the saved angle. A zero difference is a no-op.
            setRotateAngle(param.rotateAngle - engineParam.rotateAngle);
            setSkewAngle(param.skewAngle - engineParam.skewAngle);
            setMapMode(param.mode);
            // setFixedOffset subtracts 0.5 from each argument, so adding 0.5 here writes the saved
            // pitch and zoomLevel back unchanged.
            setFixedOffset(param.pitch + 0.5f, param.zoomLevel + 0.5f);
        } catch (Exception e) {

        }
    }

    public void notifyRotateChanged(double angle) {
        synchronized (rotateListeners) {
            for (DoubleValueListener listener : rotateListeners) {
                listener.onValue(angle);
            }
        }
    }

    public void notifySkewChanged(double angle) {
        synchronized (skewListeners) {
            for (AngleListener listener : skewListeners) {
                listener.onAngle(angle);
            }
        }
    }

    public int getMinLevel() {
        return 4;
    }

    /**
     * Mode 2, which setHighResEnabled(true) selects, caps the level at 18; every other mode allows
     * 19.
     */
    public int getMaxLevel() {
        return engineParam.mode == 2 ? 18 : 19;
    }

    private static int DEFAULT_LON_E6 = 116307503;
    private static int DEFAULT_LAT_E6 = 39984186;
    private static int DEFAULT_LEVEL = 12;

    /**
     * Goes through setLevelAndCenter, so the default level is clamped and the default center
     * reprojected like any other jump.
     */
    public void resetCamera() {
        setLevelAndCenter(DEFAULT_LEVEL, new GeoPoint(DEFAULT_LAT_E6, DEFAULT_LON_E6));
    }

    /**
     * Stores the caller's GeoPoint itself as the center, so later clamps and moves write into that
     * object. The level is clamped: 22 becomes 19 (18 in mode 2) and 2 becomes 4.
     */
    public void setLevelAndCenter(int level, GeoPoint center) {
        this.center = center;
        int scaleLevel = Math.min(getMaxLevel(), Math.max(getMinLevel(), level));
        setLevel(scaleLevel);
        // setLevel does nothing when the level is unchanged, so this call still reprojects the new
        // center and runs the clamp and notifications.
        updateWorldSize();

   }


    private void updateWorldSize() {
        // Each level doubles the size; level 4 gives 4096 pixels and level 19 gives 134,217,728.
        mapSizePixels =  ((1)  << getScaleLevel())*256;
        halfMapSizePixels = mapSizePixels / 2;
        pixelsPerDegree = mapSizePixels / 360;
        pixelsPerRadian = mapSizePixels / (2 * Math.PI);

        // The center must be reprojected at the new size before clampCenter, which reads
        // centerX/centerY back into the center GeoPoint. Without this, pixels from the old level
        // would be read as a wrong geographic point.
        setCenterGeo(center);
        notifyScaleChanged();
        clampCenter();
    }

    private void updateWorldSizeAndNotify(boolean notifyScaleChange) {
        mapSizePixels =  ((1)  << getScaleLevel())*256;
        halfMapSizePixels = mapSizePixels / 2;
        pixelsPerDegree = mapSizePixels / 360;
        pixelsPerRadian = mapSizePixels / (2 * Math.PI);

        setCenterGeo(center);
        if (notifyScaleChange) {
            notifyScaleChanged();
        }
        clampCenter();
    }

    /**
     * Converts the engine's pixel center back into the center GeoPoint, so a pan done on
     * centerX/centerY becomes the new geographic center. It then clamps latitude to
     * 4,000,000..53,500,000 and longitude to 73,670,000..135,100,000 in E6 units. For example, a
     * longitude of 140,000,000 is pulled back to 135,100,000 and centerX is recomputed from it;
     * only a clamp triggers that reprojection.
     */
    private void clampCenter() {
        ScreenPoint centerPixelPoint = new ScreenPoint(engineParam.centerX, engineParam.centerY);
        pixelToGeo(centerPixelPoint,center);
        boolean isAdjusted = false;
        if(center.getLatE6() < 4000000) {
            center.setLatE6(4000000);
            isAdjusted = true;
        }
        if(center.getLatE6() > 53500000) {
            center.setLatE6(53500000);
            isAdjusted = true;
        }
        if(center.getLonE6() < 73670000) {
            center.setLonE6(73670000);
            isAdjusted = true;
        }
        if(center.getLonE6() > 135100000) {
            center.setLonE6(135100000);
            isAdjusted = true;
        }
        if(isAdjusted) {
            setCenterGeo(center);
        }
        // Center listeners and the engine parameters are refreshed on every call, even when
        // nothing moved.
        notifyCenterChanged();
        updateEngineParams();
    }

    /**
     * Snapping to a level resets glScale to 1 and sets the engine scale to that level's exact
     * value from getScaleForLevel. updateZoomEnablement is not called on this path.
     */
    public void setLevel(int level) {
        if (scaleLevel != level) {
            glScale = 1.0f;
            scaleLevel = level;
            engineParam.scale = getScaleForLevel(level);
            updateWorldSize();
        }
    }

    public float getEngineScale() {
        return engineParam.scale;
    }

    /**
     * Moves the center and reprojects. Move listeners are told only when the resulting pixel
     * center differs, so setting the same point twice fires once. The clamp inside updateWorldSize
     * can change the coordinates just written.
     */
    public void setCenterE6(int latE6, int lonE6) {
        center.setLatE6(latE6);
        center.setLonE6(lonE6);
        double oldX = engineParam.centerX;
        double oldY = engineParam.centerY;
        updateWorldSize();
        if (engineParam.centerX != oldX || engineParam.centerY != oldY) {
            notifyMoveChanged();
        }
    }


    /**
     * Same as setCenterE6 but never calls notifyMoveChanged; updateWorldSize still notifies scale
     * and center listeners.
     */
    private void setCenterE6Quiet(int latE6, int lonE6) {
        center.setLatE6(latE6);
        center.setLonE6(lonE6);
        updateWorldSize();
    }

    /**
     * Lets the caller suppress the scale notification. fitToBounds uses this and notifies once
     * after its search.
     */
    private void setCenterE6Internal(int latE6, int lonE6, boolean notifyScaleChange) {
        center.setLatE6(latE6);
        center.setLonE6(lonE6);
        updateWorldSizeAndNotify(notifyScaleChange);
    }


    public double getWorldSize() {
        return mapSizePixels;
    }

    /**
     * Projects with spherical Mercator at the current level. x grows with longitude from the map's
     * middle and y grows with latitude, so north is up in this pixel space. Latitude 0, longitude
     * 0 gives halfMapSizePixels on both axes. A null point yields (0, 0), and out is reused when
     * given.
     */
    public ScreenPoint geoToMapPixel(GeoPoint p, ScreenPoint out) {
        double x = 0, y = 0;
        if (p != null) {
            // Clamping sin(lat) to ±0.9999 keeps the log finite near the poles.
            double siny = Math.min(Math.max(Math.sin(p.getLatE6() / 1E6 * 0.017453292519943295)
                    , -0.9999), 0.9999);
            x = (halfMapSizePixels + p.getLonE6() / 1E6 * pixelsPerDegree);
            y = (halfMapSizePixels + Math.log((1 + siny) / (1 - siny))
                    * pixelsPerRadian * 0.5);
        }
        if (out == null)
            out = new ScreenPoint();
        out.setPosition(x, y);
        return out;
    }


    /**
     * Inverse of geoToMapPixel. power is e raised to twice the y offset over pixelsPerRadian, and
     * asin(1 - 2/(1 + power)) gives the latitude; y equal to halfMapSizePixels gives power 1 and
     * latitude 0. The int casts truncate fractional micro-degrees toward zero.
     */
    public GeoPoint pixelToGeo(ScreenPoint pixelP, GeoPoint out) {
        double lon = (pixelP.screenX - halfMapSizePixels) / pixelsPerDegree;
        double power = Math.pow(Math.E, (pixelP.screenY - halfMapSizePixels) / 0.5 / pixelsPerRadian);
        double lat = (Math.asin(1 - 2.0 / (1 + power)) * 180.0 / Math.PI);
        if (out == null)
            out = new GeoPoint(0, 0);
        out.setLatE6((int) (lat * 1e6));
        out.setLonE6((int) (lon * 1e6));
        return out;
    }



    //世界坐标的点,转换为opengl屏幕坐标系的点
    public ScreenPoint mapPixelToScreen(ScreenPoint pixelP, ScreenPoint out) {
        // Applies only a translation and a y flip; rotation, skew and glScale are ignored, so the
        // result matches the drawn map only when none of them applies.
        double x = TextureUtils.halfScreenWidth + (pixelP.screenX - engineParam.centerX);
        double y = TextureUtils.halfScreenHeight - (pixelP.screenY - engineParam.centerY);
        if (out == null)
            out = new ScreenPoint();
        out.setPosition(x, y);
        return out;
    }

    //android屏幕坐标的点,转换为世界坐标的点
    public ScreenPoint screenToMapPixel(ScreenPoint screenP, ScreenPoint out) {
        // Exact inverse of mapPixelToScreen, also ignoring rotation, skew and glScale.
        double x = screenP.screenX - TextureUtils.halfScreenWidth + engineParam.centerX;
        double y = TextureUtils.halfScreenHeight - screenP.screenY + engineParam.centerY;
        if (out == null)
            out = new ScreenPoint();
        out.setPosition(x, y);
        return out;
    }

    public GeoPoint screenToGeo(ScreenPoint screenP, GeoPoint out) {
        // Goes through rotatedScreenToMapPixel, so a touch point resolves to the right geographic
        // point on a rotated or tilted map.
        return pixelToGeo(rotatedScreenToMapPixel(screenP, null), out);
    }

    //无论图片怎么旋转或倾斜,此转换保证返回的屏幕坐标的点正确转换成对应世界坐标的点
    public ScreenPoint rotatedScreenToMapPixel(ScreenPoint screenP, ScreenPoint out) {
        double x = screenP.screenX, y = screenP.screenY;
        x -= TextureUtils.halfScreenWidth;
        y = TextureUtils.halfScreenHeight - y;
        // With eye distance d1 and t = skewSin/skewCos, a screen row y back-projects to dstY =
        // y*d1/(d1 - y*t). x widens by (d1 + dstZ)/d1 because farther rows are drawn smaller. The
        // center row, y = 0, is unchanged, so it is skipped.
        if (engineParam.skewAngle != 0 && y != 0) {
            double d1 = TextureUtils.eyeDistance, dstY = y * d1 / (d1 - y * (skewSin / skewCos));
            double dstZ = dstY * (skewSin / skewCos);
            double dstX = x * (d1 + dstZ) / d1;

            x = dstX;
            y = dstY;
        }

        // 2D rotation by rotateAngle; mapPixelToRotatedScreen applies the transposed matrix to go
        // the other way.
        double rx = rotateCos * x - rotateSin * y;
        double ry = rotateSin * x + rotateCos * y;

        rx /= glScale;
        ry /= glScale;


        rx += TextureUtils.halfScreenWidth;
        ry = TextureUtils.halfScreenHeight - ry;
        if (out == null)
            out = new ScreenPoint();
        out.setPosition(rx, ry);
        out = screenToMapPixel(out, out);
        return out;

    }

    //无论地图有多大倾斜角和旋转角,它都能求出该点在屏幕上的准确位置 1:1 0,0 (0.0) 在左上角上
    public ScreenPoint mapPixelToRotatedScreen(ScreenPoint pixelP, ScreenPoint out) {
        // Maps a map pixel to where it is drawn: translate to screen space, apply glScale, rotate
        // by the inverse angle, then project through the tilt. When out is given, it holds both
        // the intermediate and the result.
        ScreenPoint screenP = mapPixelToScreen(pixelP, out);
        double rx = screenP.screenX, ry = screenP.screenY;
        rx -= TextureUtils.halfScreenWidth;
        ry = TextureUtils.halfScreenHeight - ry;
        rx *= glScale;
        ry *= glScale;
        double x = rotateCos * rx + rotateSin * ry;
        double y = -rx * rotateSin + rotateCos * ry;

        // Perspective step. k is the depth of the tilted point from the eye, x shrinks by d1/k,
        // and y becomes d1 times the tangent of its viewing angle; the center row is left as is.
        if (engineParam.skewAngle != 0 && y != 0) {
            double d1 = TextureUtils.eyeDistance;
            double k = Math.abs(perspectiveCos * y + d1);
            double tanf_alpha = perspectiveSin * y / k;
            x = x * d1 / k;
            y = d1 * tanf_alpha;

        }
        x += TextureUtils.halfScreenWidth;
        y = TextureUtils.halfScreenHeight - y;
        if (out == null)
            out = new ScreenPoint();
        out.setPosition(x, y);
        return out;
    }

    public int getScaleLevel() {
        return scaleLevel;
    }

    public GeoPoint getCenter() {
        return center;
    }

    public float getRotateAngle() {
        return engineParam.rotateAngle;
    }

    public double getRotateSin() {
        return rotateSin;
    }

    public double getRotateCos() {
        return rotateCos;
    }

    public float getSkewAngle() {
        return engineParam.skewAngle;
    }

    public double getSkewCos() {
        return skewCos;
    }

    public double getGlScale() {
        return glScale;
    }

    /**
     * Returns a new ScreenPoint on each call, so callers may change it without moving the camera.
     */
    public ScreenPoint getCenterPixel() {
        ScreenPoint dpCenter = new ScreenPoint();
        dpCenter.screenX = engineParam.centerX;
        dpCenter.screenY = engineParam.centerY;
        return dpCenter;
    }

    /**
     * Pans by a screen-space drag (dx, dy). dy is divided by skewCos because a tilted map
     * foreshortens vertical motion, and both are divided by glScale to get level pixels, then
     * rotated into map axes. x is subtracted because dragging right moves the center left; y is
     * added because screen y points down while map y points up. clampCenter then rewrites the
     * geographic center from the new pixels.
     */
    private void panMapPixels(double dx, double dy) {
        dy /= getSkewCos();
        dx /= glScale;
        dy /= glScale;
        double oldX = engineParam.centerX;
        double oldY = engineParam.centerY;

        engineParam.centerX -= getRotateCos() * dx + getRotateSin() * dy;
        engineParam.centerY += (-dx) * getRotateSin() + getRotateCos() * dy;
        clampCenter();
        if (engineParam.centerX != oldX || engineParam.centerY != oldY) {
            notifyMoveChanged();
        }
    }

    /**
     * Same arithmetic as panMapPixels without the move notification; action type 107 uses it.
     */
    private void panMapPixelsQuiet(double dx, double dy) {
        dy /= getSkewCos();
        dx /= glScale;
        dy /= glScale;
        engineParam.centerX -= getRotateCos() * dx + getRotateSin() * dy;
        engineParam.centerY += (-dx) * getRotateSin() + getRotateCos() * dy;

        clampCenter();
    }

    /**
     * Adds angle to the skew and clamps the total to 0..45 degrees, so 30 + 20 becomes 45. A zero
     * delta returns early with no notification. The perspective pair uses 90 degrees minus the
     * skew, so perspectiveSin equals skewCos and perspectiveCos equals skewSin.
     */
    private void setSkewAngle(double angle) {
        if (angle != 0) {
            engineParam.skewAngle += angle;
            engineParam.skewAngle = Math.min(45, engineParam.skewAngle);
            engineParam.skewAngle = Math.max(0, engineParam.skewAngle);
            {
                double rAngleSkew = (engineParam.skewAngle * Math.PI) / 180.0;
                skewSin = Math.sin(rAngleSkew);
                skewCos = Math.cos(rAngleSkew);

                double d1 = Math.PI/2.0 + rAngleSkew;
                double tempRad = (Math.PI/2.0 - rAngleSkew);
                perspectiveCos = Math.cos(tempRad);
                perspectiveSin = Math.sin(tempRad);
            }
            updateEngineParams();
            notifySkewChanged(engineParam.skewAngle);
        }
    }

    /**
     * Adds angle to the rotation and wraps it into [0, 360): -30 becomes 330 and 370 becomes 10.
     * Zero is ignored, so callers pass deltas.
     */
    private void setRotateAngle(double angle) {
        if (angle != 0) {
            engineParam.rotateAngle += angle;
            engineParam.rotateAngle = (engineParam.rotateAngle % 360 + 360) % 360;
            {
                double rAngleRotate = (engineParam.rotateAngle * Math.PI) / 180.0;
                rotateSin = Math.sin(rAngleRotate);
                rotateCos = Math.cos(rAngleRotate);
            }

            updateEngineParams();
            notifyRotateChanged(engineParam.rotateAngle);
        }
    }

    /**
     * Multiplies the current engine scale. setScaleClamped clamps the product, so repeated factors
     * cannot leave the 3.0517578e-05..1.0 range.
     */
    private void scaleByFactor(double scale) {
        setScaleValue(engineParam.scale * (float) scale);
    }

    private void setScaleValue(double scale) {
        setScaleClamped((float)scale);
    }

    /**
     * Steps the level by one when glScale is below 0.8 or above 1.6 and the neighbouring level is
     * allowed; setLevel then resets glScale to 1.
     */
    private void adjustLevelByScale() {
        int level = getScaleLevel();
        if (glScale < 0.8f && level > getMinLevel()) {
            level--;
        } else if (glScale > 1.6f && level < getMaxLevel()) {
            level++;
        }

        if (getScaleLevel() != level) {
            setLevel(level);
        }
    }

    /**
     * Centers on the first corner without a scale notification, then lets fitToScreenRect shrink
     * the scale until the second corner falls inside the padded screen.
     */
    private void fitToBounds(int lat1E6, int lon1E6, int lat2E6, int lon2E6, int leftPadding, int topPadding, int rightPadding, int bottomPadding) {
        setCenterE6Internal(lat1E6, lon1E6, false);
        Rect screenPadding = new Rect();
        screenPadding.left = leftPadding;
        screenPadding.top = topPadding;
        screenPadding.right = rightPadding;
        screenPadding.bottom = bottomPadding;
        fitToScreenRect(new GeoPoint(lat2E6, lon2E6), screenPadding);
    }

    /**
     * Zeroes both angles and their cached trig, pushes the parameters, then notifies rotate and
     * skew listeners with 0.
     */
    private void resetTransform() {
        engineParam.rotateAngle = 0;
        rotateSin = 0.0;
        rotateCos = 1.0;
        engineParam.skewAngle = 0;
        skewSin = 0.0;
        skewCos = 1.0;
        updateEngineParams();
        notifyRotateChanged(engineParam.rotateAngle);
        notifySkewChanged(engineParam.skewAngle);
    }


    // --------- action queue start -----------

    public void panBy(double dx, double dy) {
        // Goes through the queue like the other camera steps, so it is applied in order after any
        // animation already waiting.
        actionQueue.addMove(dx, dy);
    }

    /**
     * Drops all queued actions first, so the new action replaces whatever animation was pending.
     */
    public void queueAction(MapAction action) {
        actionQueue.clearActions();
        enqueueAction(action);
    }


    /**
     * Type 102 with a rotation of 0. setRotateAngle ignores the zero, so only the skew changes, by
     * angle.
     */
    public void skewBy(double angle) {
        actionQueue.clearActions();
        enqueueAction(new MapAction(102, new double[]{0, angle}));
    }

    /**
     * Type 108 passes the value to setScaleValue, which sets the engine scale to it rather than
     * multiplying. The queue is not cleared.
     */
    public void scaleBy(double scale) {
        enqueueAction(new MapAction(108, new double[]{scale}));
    }

    /**
     * Enqueues only when the map already has a rotation or skew; otherwise the call does nothing.
     * Type 103 rotates about the first focus point and then follows it to the second.
     */
    public void rotateAroundFocus(double angle, double fx1, double fy1, double fx2, double fy2) {
        if (isRotatedOrSkewed()) {
            actionQueue.clearActions();
            enqueueAction(new MapAction(103, new double[]{angle, fx1, fy1, fx2, fy2}));
        }
    }

    /**
     * Type 101: scale about the first focus point, then follow it to the second.
     */
    public void scaleAroundFocus(double scale, double fx1, double fy1, double fx2, double fy2) {
        actionQueue.clearActions();
        enqueueAction(new MapAction(101, new double[]{scale, fx1, fy1, fx2, fy2}));
    }

    /**
     * Queues per-frame scale factors whose product is fSourceScale, then a refresh or message
     * action. The step count is 16 times floor(log2 fSourceScale), capped at 200, at 20 ms each.
     * For example, fSourceScale 4 gives 32 steps over 640 ms, while 1.5 floors to 0 and keeps 16.
     */
    public void animateZoomIn(float fSourceScale, Message msg) {
        if (canZoomIn()) {
            int times = 16;
            int iMultipleTime = (int) (Math.log(fSourceScale) / Math.log(2));
            if (iMultipleTime != 0) {
                times *= iMultipleTime;
                if (times >= 200) {
                    times = 200;
                }
            }
            long duration = times * 20L;
            double s1 = fSourceScale, s11, ds;
            double[][] params = new double[times][];
            // Each pass stores the ratio of consecutive interpolated values, filling from the end
            // backward, and params[0] takes the last interpolated value. The ratios telescope, so
            // after k+1 applied actions the running scale equals the interpolated value at step
            // times-1-k, and exactly fSourceScale at the end.
            for (int i = 1; i < times; i++) {
                s11 = TextureUtils.interpolate(fSourceScale, 1, duration, i * 20L);
                ds = s1 / s11;
                s1 = s11;
                params[times - i] = new double[]{ds};
            }
            params[0] = new double[]{s1};
            for (int i = 0; i < times; i++) {
                enqueueAction(new MapAction(100, params[i]));
            }
            // A null msg ends the run with a refresh action. Otherwise a type 105 action carries
            // msg, and dispatchAction adjusts the level and then sends empty message 100 to msg's
            // target.
            if (msg == null) {
                enqueueAction(MapAction.TYPE_REFRESH);
            } else {
                MapAction actionHandler = new MapAction(105, null);
                actionHandler.message = msg;
                enqueueAction(actionHandler);
            }
        }
    }

    /**
     * Same schedule as animateZoomIn, but each step is type 101 with both focus points at (ffixX,
     * ffixY), so the map scales about that screen point and the point stays still.
     */
    public void animateZoomInAt(float fSourceScale, float ffixX, float ffixY, Message msg) {
        if (canZoomIn()) {
            int times = 16;
            int iMultipleTime = (int) (Math.log(fSourceScale) / Math.log(2));
            if (iMultipleTime != 0) {
                times *= iMultipleTime;
                if (times >= 200) {
                    times = 200;
                }
            }
            long duration = times * 20L;
            double s1 = fSourceScale, s11, ds;
            double[][] params = new double[times][];
            for (int i = 1; i < times; i++) {
                s11 = TextureUtils.interpolate(fSourceScale, 1, duration, i * 20L);
                ds = s1 / s11;
                s1 = s11;
                params[times - i] = new double[]{ds, ffixX, ffixY, ffixX, ffixY};
            }
            params[0] = new double[]{s1, ffixX, ffixY, ffixX, ffixY};
            for (int i = 0; i < times; i++) {
                enqueueAction(new MapAction(101, params[i]));
            }
            if (msg == null) {
                enqueueAction(MapAction.TYPE_REFRESH);
            } else {
                MapAction actionHandler = new MapAction(105, null);
                actionHandler.message = msg;
                enqueueAction(actionHandler);
            }

        }
    }

    /**
     * Clears pending actions, then queues 16 steps over 320 ms whose factors multiply to exactly
     * 2, followed by a refresh.
     */
    public void animateZoomInOneLevel() {
        if (canZoomIn()) {
            actionQueue.clearActions();
            int times = 16;
            long duration = times * 20L;
            double s1 = 2, s11, ds;
            double[][] params = new double[times][];
            for (int i = 1; i < times; i++) {
                s11 = TextureUtils.interpolate(2, 1, duration, i * 20L);
                ds = s1 / s11;
                s1 = s11;
                params[times - i] = new double[]{ds};
            }
            params[0] = new double[]{s1};
            for (int i = 0; i < times; i++) {
                enqueueAction(new MapAction(100, params[i]));
            }
            enqueueAction(MapAction.TYPE_REFRESH);
        }
    }

    /**
     * For an action that carries a callback, marks it not timed out and posts it to the handler,
     * removing earlier pending posts of the same callback so it runs once. Case 111 posts it
     * marked timed out instead.
     */
    private ActionNotifier.ActionCallback actionObserver = new ActionNotifier.ActionCallback() {
        @Override
        public void onTask(MapAction action) {
            if (action.callback != null) {
                action.callback.setTimedOut(false);
                MapCameraController.this.handler.removeCallbacks(action.callback);
                MapCameraController.this.handler.post(action.callback);
            }
        }
    };

    /**
     * Mirror of animateZoomIn for factors below 1: floor(log(fSourceScale) / log 0.5) sets the
     * multiplier, so 0.25 gives 32 steps whose factors multiply to 0.25.
     */
    public void animateZoomOut(float fSourceScale, Message msg) {
        if (canZoomOut()) {
            int times = 16;
            int iMultipleTime = (int) (Math.log(fSourceScale) / Math.log(0.5));
            if (iMultipleTime != 0) {
                times *= iMultipleTime;
                if (times >= 200) {
                    times = 200;
                }
            }
            long duration = times * 20L;
            double s1 = fSourceScale, s11, ds;
            double[][] params = new double[times][];
            for (int i = 1; i < times; i++) {
                s11 = TextureUtils.interpolate(fSourceScale, 1, duration, i * 20L);
                ds = s1 / s11;
                s1 = s11;
                params[times - i] = new double[]{ds};
            }
            params[0] = new double[]{s1};
            for (int i = 0; i < times; i++) {
                enqueueAction(new MapAction(100, params[i]));
            }
            if (msg == null) {
                enqueueAction(MapAction.TYPE_REFRESH);
            } else {
                MapAction actionHandler = new MapAction(105, null);
                actionHandler.message = msg;
                enqueueAction(actionHandler);
            }
        }
    }

    public void animateZoomOutAt(float fSourceScale, float ffixX, float ffixY, Message msg) {
        if (canZoomOut()) {
            int times = 16;
            int iMultipleTime = (int) (Math.log(fSourceScale) / Math.log(0.5));
            if (iMultipleTime != 0) {
                times *= iMultipleTime;
                if (times >= 200) {
                    times = 200;
                }
            }
            long duration = times * 20L;
            double s1 = fSourceScale, s11, ds;
            double[][] params = new double[times][];
            for (int i = 1; i < times; i++) {
                s11 = TextureUtils.interpolate(fSourceScale, 1, duration, i * 20L);
                ds = s1 / s11;
                s1 = s11;
                params[times - i] = new double[]{ds, ffixX, ffixY, ffixX, ffixY};
            }
            params[0] = new double[]{s1, ffixX, ffixY, ffixX, ffixY};
            for (int i = 0; i < times; i++) {
                enqueueAction(new MapAction(101, params[i]));
            }
            if (msg == null) {
                enqueueAction(MapAction.TYPE_REFRESH);
            } else {
                MapAction actionHandler = new MapAction(105, null);
                actionHandler.message = msg;
                enqueueAction(actionHandler);
            }

        }
    }

    /**
     * Clears pending actions, then queues 16 steps whose factors multiply to 0.5, followed by a
     * refresh.
     */
    public void animateZoomOutOneLevel() {
        if (canZoomOut()) {
            actionQueue.clearActions();
            int times = 16;
            long duration = times * 20L;
            double s1 = 0.5, s11, ds;
            double[][] params = new double[times][];
            for (int i = 1; i < times; i++) {
                s11 = TextureUtils.interpolate(0.5, 1, duration, i * 20L);
                ds = s1 / s11;
                s1 = s11;
                params[times - i] = new double[]{ds};
            }

            params[0] = new double[]{s1};
            for (int i = 0; i < times; i++) {
                enqueueAction(new MapAction(100, params[i]));
            }
            enqueueAction(MapAction.TYPE_REFRESH);
        }
    }

    /**
     * Drops queued actions and animates both angles back to 0 with a cancelable action.
     */
    public void animateResetRotation() {
        actionQueue.clearActions();
        animateRotateSkewTo(0, 0, true);
    }

    /**
     * Queues one type 102 action whose canBeRemoved drives the animation. Each call eases a step
     * from the elapsed time over a 5000 ms curve, adds its size to the progress counters in
     * params[2] and params[3], and writes the step into params[0] and params[1]. Once a counter
     * reaches its total, the step becomes the exact remaining difference so the angle lands on the
     * target. The action reports done only when both angles finish.
     */
    public void animateRotateSkewTo(final double destRotateAngle, final double destSkewAngle, final boolean canBeCanceled) {
        // Takes the short way round: turning from 350 to 10 wraps -340 to a delta of 20.
        final double DELTA_R_ANGLE = normalizeAngle(destRotateAngle - getRotateAngle());
        final double DELTA_S_ANGLE = destSkewAngle - getSkewAngle();

        if (DELTA_R_ANGLE == 0 && DELTA_S_ANGLE == 0) {
            return;
        }

        final long START_TIME = System.currentTimeMillis();

        // 平均速度
        final float R_SPEED = (float) (0.1f * DELTA_R_ANGLE); // 旋转角度, 5s动画时间
        final float S_SPEED = (float) (0.1f * DELTA_S_ANGLE); // 倾斜角度,5s动画时间

        // params starts as the destination angles with zeroed counters; canBeRemoved overwrites
        // the first two with per-call deltas.
        enqueueAction(new MapAction(102, new double[]{destRotateAngle, destSkewAngle, 0.0, 0.0}, !canBeCanceled) {
            @Override
            public boolean canBeRemoved() {
                long curTime = System.currentTimeMillis();
                // Both steps come from the same elapsed time, so rotation and skew advance
                // together; a tenth of each total delta is the range handed to easeOutQuad.
                double rStep = AnimationEasing.easeOutQuad(curTime - START_TIME, 0, R_SPEED, 5000);
                double sStep = AnimationEasing.easeOutQuad(curTime - START_TIME, 0, S_SPEED, 5000);
                params[2] += Math.abs(rStep);
                params[3] += Math.abs(sStep);
                boolean isREnd = params[2] >= Math.abs(DELTA_R_ANGLE);
                boolean isSEnd = params[3] >= Math.abs(DELTA_S_ANGLE);

                if (isREnd) {
                    // The last step is the remaining difference from the live angle, so rounding
                    // in earlier steps cannot leave the rotation short of or past the target.
                    params[0] = destRotateAngle - MapCameraController.this.getRotateAngle();
                } else {
                    params[0] = rStep;
                }

                if (isSEnd) {
                    params[1] = destSkewAngle - MapCameraController.this.getSkewAngle();
                } else {
                    params[1] = sStep;
                }

                return isREnd && isSEnd;
            }
        });

    }


    /**
     * Returns the product of its two arguments; callers use it as span times elapsed fraction.
     */
    private double interpolate(double dRate, double dTarget) {
        return dTarget * dRate;
    }

    // geoNewCenter: 新的地图中心点
    public void animateCameraTo(float destRotateAngle, float destSkewAngle, GeoPoint geoNewCenter, float fZoom, boolean boAnimate) {
        // Queues one type 110 action that, over 1000 ms from this call, turns and tilts about the
        // point at three quarters of the screen height and slides the center linearly to
        // geoNewCenter. Float.MIN_VALUE for an angle means keep the current one, and a null
        // geoNewCenter leaves the center alone.
        double rotateAngleSpan = 0.0, skewAngleSpan = 0.0;
        // Pending 102 angle animations are removed so they do not also change the angles while
        // this runs.
        cancelActionType(102);

        if (destRotateAngle != Float.MIN_VALUE)
            rotateAngleSpan = normalizeAngle((double) (destRotateAngle - getRotateAngle()));

        if (destSkewAngle != Float.MIN_VALUE)
            skewAngleSpan = destSkewAngle - getSkewAngle();

        final long lStartTime = System.currentTimeMillis();
        final double rotateAngle = rotateAngleSpan;
        final double skewAngle = skewAngleSpan;
        final GeoPoint geoRecord = new GeoPoint(0, 0);
        // Layout: [0],[1] pivot screen point; [2],[3] per-call rotate and skew deltas; [4],[5]
        // whole-degree angles already applied; [6],[7] absolute center in E6, or Double.MIN_VALUE
        // when there is none.
        enqueueAction(new MapAction(110, new double[]{TextureUtils.halfScreenWidth, TextureUtils.screenHeight * 3 / 4, 0, 0, 0, 0, 0, 0}) {
            @Override
            public boolean canBeRemoved() {
                // The start center is captured on the first canBeRemoved call rather than at
                // enqueue time, so earlier queued moves are already applied.
                if (geoNewCenter != null && geoRecord.getLatE6() == 0 && geoRecord.getLonE6() == 0) {
                    geoRecord.setLatE6(MapCameraController.this.getCenter().getLatE6());
                    geoRecord.setLonE6(MapCameraController.this.getCenter().getLonE6());
                }

                long lCurrentTime = System.currentTimeMillis();
                // Elapsed fraction of one second, clamped to 1; 250 ms gives 0.25.
                float dElapseRate = (float) (lCurrentTime - lStartTime) / 1000.0f;
                if (dElapseRate > 1.0f)
                    dElapseRate = 1.0f;


                int curRotate = 0, tem = 0;

                // The per-call delta is the interpolated total minus what params[4] says was
                // already applied, both truncated to whole degrees. With a 90 degree span, calls
                // at 0.25 and 0.5 give 22 and then 45 - 22 = 23.
                if (rotateAngle != 0) {
                    curRotate = (int) MapCameraController.this.interpolate(rotateAngle, dElapseRate);
                    tem = curRotate;
                    curRotate -= (int) params[4];
                }
                params[4] = tem;

                int curSkew = 0;
                tem = 0;
                if (skewAngle != 0) {
                    curSkew = (int) MapCameraController.this.interpolate(skewAngle, dElapseRate);
                    tem = curSkew;
                    curSkew -= (int) params[5];
                }
                params[5] = tem;

                params[2] = curRotate;
                params[3] = curSkew;


                // Double.MIN_VALUE marks no center move; case 110 checks for it before calling
                // setCenterE6.
                double latNew = Double.MIN_VALUE;
                double lngNew = Double.MIN_VALUE;

                if (geoNewCenter != null && geoRecord != null) {
                    int latSpan = geoNewCenter.getLatE6() - geoRecord.getLatE6();
                    int lngSpan = geoNewCenter.getLonE6() - geoRecord.getLonE6();
                    int latCurValue = (int) MapCameraController.this.interpolate(latSpan, dElapseRate);
                    latNew = geoRecord.getLatE6() + latCurValue;

                    int lngCurValue = (int) MapCameraController.this.interpolate(lngSpan, dElapseRate);
                    lngNew = geoRecord.getLonE6() + lngCurValue;
                }
                params[6] = latNew;
                params[7] = lngNew;

                // Finishes on the call where a full second has passed; that call still carries the
                // last deltas and the final center.
                return dElapseRate == 1.0f;
            }
        });
    }

    /**
     * Like animateRotateSkewTo, but Float.MIN_VALUE means keep the current angle, a message can
     * follow, and boAnimate false applies the change at once. Pending 102 actions are removed
     * first.
     */
    public void animateRotationSkew(float destRotateAngle, float destSkewAngle, Message msg, boolean boAnimate) {
        cancelActionType(102);
        final double R_ANGLE = destRotateAngle == Float.MIN_VALUE ? 0 : normalizeAngle(destRotateAngle - getRotateAngle());
        final double S_ANGLE = destSkewAngle == Float.MIN_VALUE ? 0 : destSkewAngle - getSkewAngle();

        final double DELTA_R_ANGLE = R_ANGLE, DELTA_S_ANGLE = S_ANGLE;

        // Nothing to turn, so only the message, if any, is queued as a type -1 action;
        // dispatchAction's message step sends it.
        if (DELTA_R_ANGLE == 0 && DELTA_S_ANGLE == 0) {
            if (msg != null) {
                MapAction actMsg = new MapAction(-1, null);
                actMsg.message = msg;
                enqueueAction(actMsg);
            }
            return;
        }
        // Without animation, a single type 102 action applies both deltas at once.
        if (!boAnimate) {
            enqueueAction(new MapAction(102, new double[]{DELTA_R_ANGLE, DELTA_S_ANGLE, 0.0, 0.0}));
            return;
        }

        final long START_TIME = System.currentTimeMillis();
        // 平均速度
        final float R_SPEED = (float) (0.1f * DELTA_R_ANGLE); // 旋转角度, 5s动画时间
        final float S_SPEED = (float) (0.1f * DELTA_S_ANGLE); // 倾斜角度,5s动画时间

        enqueueAction(new MapAction(102, new double[]{destRotateAngle, destSkewAngle, 0.0, 0.0}) {
            @Override
            public boolean canBeRemoved() {
                long curTime = System.currentTimeMillis();
                double rStep = AnimationEasing.easeOutQuad(curTime - START_TIME, 0, R_SPEED, 5000);
                double sStep = AnimationEasing.easeOutQuad(curTime - START_TIME, 0, S_SPEED, 5000);

                params[2] += Math.abs(rStep);
                params[3] += Math.abs(sStep);
                boolean isREnd = params[2] >= Math.abs(DELTA_R_ANGLE);
                boolean isSEnd = params[3] >= Math.abs(DELTA_S_ANGLE);

                if (isREnd) {
                    params[0] = destRotateAngle == Float.MIN_VALUE ? 0 : destRotateAngle - MapCameraController.this.getRotateAngle();
                } else {
                    params[0] = rStep;
                }

                if (isSEnd) {
                    params[1] = destSkewAngle == Float.MIN_VALUE ? 0 : destSkewAngle - MapCameraController.this.getSkewAngle();
                } else {
                    params[1] = sStep;
                }

                return isREnd && isSEnd;
            }
        });
        // The message action is queued behind the animated rotation action.
        if (msg != null) {
            MapAction actMsg = new MapAction(-1, null);
            actMsg.message = msg;
            enqueueAction(actMsg);
        }
    }


    /**
     * Maps an angle difference into [-180, 180]: 270 becomes -90, -270 becomes 90 and 180 stays
     * 180. Java's % keeps the sign of the dividend, hence the two branches.
     */
    private double normalizeAngle(double src) {
        double d1 = src % 360;
        if (d1 > 180) {
            d1 = d1 - 360;
        } else if (d1 < -180) {
            d1 = d1 + 360;
        }
        return d1;
    }

    public boolean isRotatedOrSkewed() {
        return getSkewAngle() != 0 || getRotateAngle() != 0;
    }

    public boolean canZoomIn() {
        return getScaleLevel() < getMaxLevel();
    }

    public boolean canZoomOut() {
        return getScaleLevel() > getMinLevel();
    }

    /**
     * Ratio of this level's size to level 20's, as 1.048576E06 is 1 << 20; level 12 gives 4096 /
     * 1,048,576 = 0.00390625.
     */
    public double getZoomRatio() {
        double standard = 1.048576E06;
        double current = (1 << getScaleLevel());
        return current / standard;
    }

    // 传入一个标准点,返回对应的点
    public ScreenPoint mapPixelToScreenAt(ScreenPoint pixelP, ScreenPoint standardCenter, ScreenPoint out) {
        // Same as mapPixelToScreen but translated about a supplied center instead of the camera's.
        double x = TextureUtils.halfScreenWidth + (pixelP.screenX - standardCenter.screenX);
        double y = TextureUtils.halfScreenHeight - (pixelP.screenY - standardCenter.screenY);
        if (out == null)
            out = new ScreenPoint();
        out.setPosition(x, y);
        return out;
    }

    /**
     * Projects onto the fixed 268,435,456-pixel world, not the current level's map size.
     */
    public ScreenPoint getCenterPixelInto(ScreenPoint out) {
        return geoToWorldPixel(center, out);
    }

    /**
     * Mercator projection like geoToMapPixel but on the fixed world extent, so results do not
     * change with the level; p must be non-null.
     */
    public ScreenPoint geoToWorldPixel(GeoPoint p, ScreenPoint out) {
        double worldPixels = 256 * 4096 * 256;
        double halfWorldPixels = worldPixels / 2;
        double pixelsPerLngDegree = worldPixels / 360;
        double pixelsPerLngRadian = worldPixels / (2 * Math.PI);

        double siny = Math.min(Math.max(Math.sin(p.getLatE6() / 1E6 * 0.017453292519943295)
                , -0.9999), 0.9999);
        double x = (halfWorldPixels + p.getLonE6() / 1E6 * pixelsPerLngDegree);
        double y = (halfWorldPixels + Math.log((1 + siny) / (1 - siny))
                * pixelsPerLngRadian * 0.5);

        if (out == null)
            out = new ScreenPoint();
        out.setPosition(x, y);

        return out;
    }

    // callback actions start

    private void dispatchAction(MapAction action) {
        // Applies one queued step. Most types change the camera and end by calling the perform
        // listener; refresh (2), runnable (6) and timeout (111) clear boCamerChanged to skip it.
        // Any action carrying a Message, whatever its type, sends empty message 100 to that
        // message's target handler.
        boolean boCamerChanged = true;
        switch (action.type) {
            case 2:
                mapContext.getMapView().requestRender();
                boCamerChanged = false;
                break;
            case 3:
                panMapPixels(action.params[0], action.params[1]);
                break;
            case 4:
                setCenterE6((int) action.params[0], (int) action.params[1]);
                break;
            case 5:
                // Moves the center without a move notification, then runs the type 105 level
                // check.
                setCenterE6Quiet((int) action.params[0], (int) action.params[1]);
                // falls through
            case 105:
                adjustLevelByScale();
                break;
            // Runs the action's runnable in queue order; it does not count as a camera change.
            case 6:
                if (action.runnable != null) {
                    action.runnable.run();
                }
                boCamerChanged = false;
                break;

            case 100:
                scaleByFactor(action.params[0]);
                break;
            // Moves the first focus point (params[1], [2]) to (halfScreenWidth, halfScreenHeight) and
            // scales there. It then moves it out to the second point (params[3], [4]), so the map
            // scales about the focus and follows the focus as it moves.
            case 101:
                panMapPixels(TextureUtils.halfScreenWidth - action.params[1], TextureUtils.halfScreenHeight - action.params[2]);
                scaleByFactor(action.params[0]);
                panMapPixels(action.params[3] - TextureUtils.halfScreenWidth, action.params[4] - TextureUtils.halfScreenHeight);
                break;

            // Both params are deltas, and a zero leaves that angle untouched.
            case 102:
                setRotateAngle(action.params[0]);
                setSkewAngle(action.params[1]);
                break;
            // Same pivot pattern as 101, with a rotation instead of a scale.
            case 103:
                panMapPixels(TextureUtils.halfScreenWidth - action.params[1], TextureUtils.halfScreenHeight - action.params[2]);
                setRotateAngle(action.params[0]);
                panMapPixels(action.params[3] - TextureUtils.halfScreenWidth, action.params[4] - TextureUtils.halfScreenHeight);
                break;
            case 104:
                resetTransform();
                break;

            // Variant of 101 whose pans skip move notifications.
            case 107:
                panMapPixelsQuiet(TextureUtils.halfScreenWidth - action.params[1], TextureUtils.halfScreenHeight - action.params[2]);
                scaleByFactor(action.params[0]);
                panMapPixelsQuiet(action.params[3] - TextureUtils.halfScreenWidth, action.params[4] - TextureUtils.halfScreenHeight);
                break;

            // Absolute scale, not a factor.
            case 108:
                setScaleValue(action.params[0]);
                break;

            case 109:
                fitToBounds((int) action.params[0], (int) action.params[1], (int) action.params[2], (int) action.params[3],
                        (int) action.params[4], (int) action.params[5], (int) action.params[6], (int) action.params[7]);
                break;

            // Pans so the point at three quarters of the screen height sits at the center, applies
            // the rotate and skew deltas and the optional center, then pans back. The x part of
            // both pans is zero.
            case 110:
                panMapPixels(TextureUtils.halfScreenWidth - (TextureUtils.halfScreenWidth),
                        TextureUtils.halfScreenHeight - TextureUtils.screenHeight * 3 / 4);
                setRotateAngle(action.params[2]);
                setSkewAngle(action.params[3]);
                if (action.params[6] != Double.MIN_VALUE && action.params[7] != Double.MIN_VALUE) {
                    setCenterE6((int) action.params[6], (int) action.params[7]);
                }
                panMapPixels((TextureUtils.halfScreenWidth - (TextureUtils.halfScreenWidth)),
                        (TextureUtils.screenHeight * 3 / 4 - TextureUtils.halfScreenHeight));
                break;
            // Marks the callback timed out and posts it once, replacing any pending post.
            case 111:
                action.callback.setTimedOut(true);
                handler.removeCallbacks(action.callback);
                handler.post(action.callback);
                boCamerChanged = false;
                break;
            default:
                break;
        }

        // Only the target handler is used: it receives empty message 100, not the carried message.
        if (action.message != null) {
            Handler handTarget = action.message.getTarget();
            if (handTarget != null) {
                handTarget.sendEmptyMessage(100);
            }

        }

        if (boCamerChanged && actionResultListener != null) {
            actionResultListener.onAction();
        }
    }

    /**
     * Mode 2 lowers the level to 18 if it is higher. Level listeners then receive the mode value,
     * the engine parameters are pushed and the queue is asked to flush.
     */
    public void setMapMode(int mode) {
        engineParam.mode = mode;
        switch (mode) {
            case 2:
                if (getScaleLevel()>18){
                    setLevel(18);
                }
                break;
            default:
                break;
        }
        this.notifyLevelChanged(mode);
        updateEngineParams();
        startActionQueue();
    }

    /**
     * Stores each value minus 0.5; restoreCamera adds 0.5 before calling, so the two cancel.
     */
    public void setFixedOffset(float x, float y) {
        engineParam.pitch = x - 0.5f;
        engineParam.zoomLevel = y - 0.5f;
        updateEngineParams();
    }

    /**
     * On selects mode 2 and off selects mode 1.
     */
    public void setHighResEnabled(boolean isOpen) {
        setMapMode(isOpen ? 2 : 1);
    }

    public boolean isHighRes() {
        return engineParam.mode == 2;
    }

    /**
     * 当前中心点对应的20级像素坐标
     */
    public Point getCenterPoint() {
        return geoToScreenPoint(center);
    }

    /**
     * 地理坐标转20级像素坐标
     */
    public Point geoToScreenPoint(GeoPoint point) {
        // Projects at the current level, flips y to a top-left origin, then shifts both axes left
        // by 20 - level to express level-20 pixels. At level 12, map pixel (1000.7, 500.2) becomes
        // x = 1000 << 8 = 256,000 and y = (1,048,576 - 500) << 8 = 268,307,456.
        ScreenPoint pixelP = geoToMapPixel(point,null);
        int y = ((1) << (getScaleLevel())) * 256 - ((int) pixelP.screenY);
        int scaleDiff = 20 - getScaleLevel();
        int x = ((int) pixelP.screenX) << scaleDiff;
        y = y << scaleDiff;
        Point ptsrc = new Point(x, y);
        return ptsrc;

    }

    /**
     * Snapshots the listeners under the list's lock, then calls release on each snapshot entry. A
     * listener can therefore change the list during the callbacks without breaking the iteration.
     */
    private synchronized void notifyCenterChanged() {
        if (centerListeners != null) {
            if (centerListenersCopy == null) {
                centerListenersCopy = new ArrayList<Releasable>();
            } else {
                centerListenersCopy.clear();
            }

            synchronized (centerListeners) {
                centerListenersCopy.addAll(centerListeners);
            }

            for (Releasable listener : centerListenersCopy) {
                listener.release();
            }
        }
    }

    //移图变化后,回调
    private List<MoveListener> moveListeners;
    private List<MoveListener> moveListenersCopy;

    /**
     * Same snapshot pattern as notifyCenterChanged, calling onMove on each listener.
     */
    private synchronized void notifyMoveChanged() {

        if (moveListeners != null) {
            if (moveListenersCopy == null) {
                moveListenersCopy = new ArrayList<MoveListener>();
            } else {
                moveListenersCopy.clear();
            }

            synchronized (moveListeners) {
                moveListenersCopy.addAll(moveListeners);

            }
            for (MoveListener listener : moveListenersCopy) {
                listener.onMove();
            }
        }
    }

    private List<Refreshable> renderListenersCopy;

    /**
     * Same snapshot pattern, running each Refreshable.
     */
    public synchronized void notifyRenderChanged() {
        if (renderListeners != null) {
            if (renderListenersCopy == null)
                renderListenersCopy = new ArrayList<Refreshable>();
            else
                renderListenersCopy.clear();

            synchronized (renderListeners) {
                renderListenersCopy.addAll(renderListeners);
            }

            for (Refreshable listener : renderListenersCopy) {
                listener.run();
            }
        }
    }

    /**
     * Unlike the snapshot notifiers, listeners run while the scaleListeners lock is held.
     */
    public void notifyScaleChanged() {
        if (scaleListeners != null) {
            synchronized (scaleListeners) {
                for (ScaleListener listener : scaleListeners) {
                    listener.onScale();
                }
            }
        }
    }


    /**
     * Duplicates are ignored; the constructor registers the action queue here.
     */
    public void addCameraListener(TimeoutListener listener) {

        if (cameraListeners == null) {
            cameraListeners = new ArrayList<TimeoutListener>();
        }
        synchronized (cameraListeners) {
            if (!cameraListeners.contains(listener)) {
                cameraListeners.add(listener);
            }
        }
    }

    /**
     * Reached from onTimeout; each listener's onTimeout runs under the list lock.
     */
    public void notifyCameraChanged() {
        if (cameraListeners != null) {
            synchronized (cameraListeners) {
                for (TimeoutListener listener : cameraListeners) {
                    listener.onTimeout();
                }
            }
        }
    }

    private void notifyLevelChanged(int mode) {
        if (levelListeners != null) {
            synchronized (levelListeners) {
                for (LevelListener listener : levelListeners) {
                    listener.onLevelChanged(mode);
                }
            }
        }
    }


    public void moveToCenter(GeoPoint center) {
        int times = 12;
        animateToCenter(center,times);
    }

    /**
     * Passes the current engine scale, so animateToLocation only moves the center; a null target
     * does nothing.
     */
    public void animateToCenter(GeoPoint target, int times) {
        if (target != null )
        animateToLocation(target, getEngineScale(), null, false);
    }

    /**
     * Replaces queued actions with a center move plus a zoom to targetScale. When zooming in, the
     * move runs first on an accelerating curve and the zoom follows; otherwise the zoom runs first
     * and the move uses a symmetric curve. isLocationCenter selects type 5 steps, which skip move
     * notifications and check the level, instead of type 4.
     */
    public void animateToLocation(GeoPoint center, float targetScale, Runnable afterAnim, boolean isLocationCenter) {
        if (center != null) {
            actionQueue.clearActions();
            boolean moveThenZoom = false;
            int zoomTimes = 0;
            int moveTimes = 12;
            // Zoom step count from the total factor: 4 gives 4 / 0.5 = 8 steps, 0.25 gives 0.5 /
            // 0.25 = 2, and 0.8 gives max(1, 0) = 1. Exactly 1 leaves 0 and skips zooming, and at
            // most 24 steps are used.
            double totalS = targetScale / getEngineScale();
            if (totalS > 1) {
                moveThenZoom = true;
                zoomTimes = (int)(totalS / 0.5);
            } else if (totalS < 1) {
                moveThenZoom = false;

                if (totalS == 1) {
                    //do nothing
                } else {
                    zoomTimes = Math.max(1, (int)(0.5/totalS));
                }
            }
            zoomTimes = Math.min(24, zoomTimes);
            ScreenPoint temp = new ScreenPoint();
            ScreenPoint asPixel = mapPixelToRotatedScreen(geoToMapPixel(center,temp),temp);
            // A target that projects outside the visible screen gets 24 move steps instead of 12.
            if (asPixel.screenX < 0 || asPixel.screenX > TextureUtils.screenWidth || asPixel.screenY < 0 || asPixel.screenY > TextureUtils.screenHeight) {
                moveTimes = 24;
            }
            long duration = zoomTimes * 20L;

            // Built like animateZoomIn's factors, so their product is totalS.
            double s1 = totalS, s11, ds;
            double[][] zoomParams = new double[zoomTimes][];
            if (zoomTimes > 0) {
                for (int i = 1; i < zoomTimes; i++) {
                    s11 = TextureUtils.interpolate(totalS, 1, duration, i * 20L);
                    ds = s1 / s11;
                    s1 = s11;
                    zoomParams[zoomTimes - i] = new double[]{ds};
                }
                zoomParams[0] = new double[]{s1};
            }

            double[] lats, lons;
            if (moveThenZoom && zoomTimes > 0) {
                lats = CurveGenerator.accelerateCurve(this.center.getLatE6(), center.getLatE6() - this.center.getLatE6(), moveTimes);
                lons = CurveGenerator.accelerateCurve(this.center.getLonE6(), center.getLonE6() - this.center.getLonE6(), moveTimes);
            } else {
                lats = CurveGenerator.symmetricCurve(this.center.getLatE6(), center.getLatE6() - this.center.getLatE6(), moveTimes);
                lons = CurveGenerator.symmetricCurve(this.center.getLonE6(), center.getLonE6() - this.center.getLonE6(), moveTimes);
            }
            // The curve's length, not the requested count, sets the number of move steps.
            moveTimes = lats.length;
            double[][] moveParams = new double[moveTimes][];
            for (int i = 0; i < moveTimes; i++) {
                moveParams[i] = new double[]{lats[i], lons[i]};
            }

            int centerAction = isLocationCenter ? 5 : 4;
            if (moveThenZoom) {
                for (int i = 0; i < moveTimes; i++) {
                    enqueueAction(new MapAction(centerAction, moveParams[i]));
                }
                // Read from the back, the running scale after k steps is totalS / s_k, rising
                // along the interpolation and still ending at totalS.
                for (int i = 0; i < zoomTimes; i++) {
                    enqueueAction(new MapAction(100, zoomParams[zoomTimes - 1 - i]));
                }
            } else {
                for (int i = 0; i < zoomTimes; i++) {
                    enqueueAction(new MapAction(100, zoomParams[i]));
                }
                for (int i = 0; i < moveTimes; i++) {
                    enqueueAction(new MapAction(centerAction, moveParams[i]));
                }
            }
            // Queued after every move and zoom step.
            if (afterAnim != null) {
                enqueueAction(new MapAction(afterAnim));
            }
        }

    }

    /**
     * Without animation, a single type 4 action jumps the center; with animation, 12 or 24
     * symmetric-curve type 4 steps are queued. Unlike animateToLocation, the queue is not cleared,
     * so the steps follow any pending animation.
     */
    public void moveTo(GeoPoint center, boolean boAnimate) {
        if (center != null) {
            if (!boAnimate) {
                double[] paras = new double[]{(double) center.getLatE6(), (double) center.getLonE6()};
                MapAction actAdd = new MapAction(4, paras);
                enqueueAction(actAdd);
            } else {

                int moveTimes = 12;
                ScreenPoint temp = new ScreenPoint();
                ScreenPoint asPixel = mapPixelToRotatedScreen(geoToMapPixel(center,temp),temp);
                if (asPixel.screenX < 0 || asPixel.screenX > TextureUtils.screenWidth || asPixel.screenY < 0 || asPixel.screenY > TextureUtils.screenHeight) {
                    moveTimes = 24;
                }
                double[] lats = CurveGenerator.symmetricCurve(this.center.getLatE6(), center.getLatE6() - this.center.getLatE6(), moveTimes);
                double[] lons = CurveGenerator.symmetricCurve(this.center.getLonE6(), center.getLonE6() - this.center.getLonE6(), moveTimes);
                moveTimes = lats.length;
                double[][] moveParams = new double[moveTimes][];
                for (int i = 0; i < moveTimes; i++) {
                    moveParams[i] = new double[]{lats[i], lons[i]};
                }
                for (int i = 0; i < moveTimes; i++) {
                    MapAction actAdd = new MapAction(4, moveParams[i]);
                    enqueueAction(actAdd);
                }
            }
        }
    }

    public void startActionQueue() {
        this.actionQueue.requestFlush();
    }

    public void enqueueAction(MapAction action) {
        this.actionQueue.enqueue(action);
    }

    public void clearActionQueue() {
        this.actionQueue.flushActions();
    }

    public void interruptActions() {
        actionQueue.clearActions();
    }

    public boolean isActionRunning() {
        return actionQueue.runNext();
    }

    /**
     * The center goes out in fixed-world coordinates from geoToEnginePoint, alongside the other
     * engineParam fields.
     */
    public byte[] getMapParamBytes() {
        Point engineCenter = geoToEnginePoint(center);
        byte[] mapParamBytes = engineParam.toBytes(engineCenter);
        return mapParamBytes;
    }

    public void cancelActionType(final int iType) {
        actionQueue.removeByType(iType);
    }

    /**
     * Only rewrites the pixel center; no listener is told.
     */
    private void setCenterGeo(GeoPoint geoCenter) {
        ScreenPoint centerPixelPoint = geoToMapPixel(geoCenter,(ScreenPoint)null);
        engineParam.centerX = centerPixelPoint.screenX;
        engineParam.centerY = centerPixelPoint.screenY;
    }

    /**
     * Hands the freshly serialized parameters to the param listeners.
     */
    private void updateEngineParams() {
        notifyParamChanged(getMapParamBytes());
    }

    /**
     * Fixed-world Mercator with a top-left origin: longitude maps linearly over 268,435,456 pixels
     * and y falls as latitude rises. Latitude 0, longitude 0 gives (134,217,728, 134,217,728).
     */
    public Point geoToEnginePoint(GeoPoint geoCenter) {

        double latitude = geoCenter.getLatE6() / 1e6;
        double longitude = geoCenter.getLonE6() / 1e6;

        // Mercator latitude in degrees, 0 at the equator.
        double dblMercatorLat = Math.log(Math.tan((90 + latitude) * 0.008726646259971648)) / 0.01745329238474369;
        Point engineCenter = new Point();
        engineCenter.x = (int) ((180 + longitude) / 360 * 256 * 4096 * 256);
        engineCenter.y = (int) ((180 - dblMercatorLat) / 360 * 256 * 4096 * 256);

        return engineCenter;
    }

    /**
     * Scale doubles per level from level 4. Level 12 gives 3.0517578e-05 * 256 ≈ 0.0078125, and
     * level 19 gives 3.0517578e-05 * 32768 ≈ 1.0, the top of setScaleClamped's range. Levels below
     * 4 return the level-4 value.
     */
    public float getScaleForLevel(int scaleLevel) {
        float fScale = 3.0517578e-05F;
        if (scaleLevel >= 4) {
            fScale *= (1 << (scaleLevel - 4));
        }
        return fScale;
    }

    /**
     * Clamps the scale, then finds the smallest doubling of the level-4 scale that is at least it;
     * if the scale is under 80% of that, one level lower is used, which keeps glScale in [0.8,
     * 1.6). For 0.01 the loop stops at 0.015625 with i = 9; 0.01 < 0.0125 drops to 0.0078125,
     * giving level 12 and glScale 1.28.
     */
    private void setScaleClamped(float scale) {

        float oldScale = engineParam.scale;

        if (scale > 1.0f) {
            scale = 1.0f;
        }
        if (scale < 3.0517578e-05F) {
            scale = 3.0517578e-05F;
        }
        engineParam.scale = scale;
        int i = 0;
        float levelScale = 3.0517578e-05F;
        while (scale > levelScale) {
            levelScale *= 2;
            i++;
        }
        if (scale < 0.8f * levelScale) {
            i--;
            levelScale /= 2;
        }
        int scaleLevel = i + 4;
        float glScale = scale / levelScale;
        this.glScale = glScale;
        int iCurLevel = getScaleLevel();
        if (iCurLevel != scaleLevel) {
            this.scaleLevel = scaleLevel;
            // The zoom-button state is refreshed only here, when the scale crosses into another
            // level.
            updateZoomEnablement(iCurLevel, scaleLevel);
        }

        // Reprojection runs only when the clamped scale differs; a request beyond a clamp limit
        // that is already reached changes nothing further.
        boolean scaleChanged = engineParam.scale != oldScale;
        if (scaleChanged) {
            updateWorldSize();
        }
    }

    /**
     * Same level split as setScaleClamped, but the scale notification can be suppressed and the
     * zoom-button state is not updated.
     */
    private void setScaleClampedNotify(float scale, boolean notifyScaleChange) {
        float oldScale = engineParam.scale;

        if (scale > 1.0f) {
            scale = 1.0f;
        }
        if (scale < 3.0517578e-05F) {
            scale = 3.0517578e-05F;
        }
        engineParam.scale = scale;
        int i = 0;
        float levelScale = 3.0517578e-05F;
        while (scale > levelScale) {
            levelScale *= 2;
            i++;
        }
        if (scale < 0.8f * levelScale) {
            i--;
            levelScale /= 2;
        }
        int scaleLevel = i + 4;
        float glScale = scale / levelScale;
        this.glScale = glScale;
        if (getScaleLevel() != scaleLevel) {
            this.scaleLevel = scaleLevel;
        }
        boolean scaleChanged = engineParam.scale != oldScale;

        if (scaleChanged) {
            updateWorldSizeAndNotify(notifyScaleChange);
        }
    }


    /**
     * Type 106 is a composite whose subActions are dispatched in order within one execute call; a
     * null action is ignored.
     */
    @Override
    public void execute(MapAction action) {
        if (action != null) {
            if (action.type == 106) {
                for (MapAction sub : action.subActions) {
                    dispatchAction(sub);
                }
            } else {
                dispatchAction(action);
            }
        }
    }

    /**
     * Passes the queue's timeout on to every camera listener.
     */
    @Override
    public void onTimeout() {
        notifyCameraChanged();
    }


    public boolean isEnabled() {
        return enabled;

    }


    /**
     * The copy is made on the first call only; later calls return that snapshot even after the
     * camera moves.
     */
    public GeoPoint getCachedCenter() {
        if (cachedCenter == null)
            cachedCenter = new GeoPoint(center.getLatE6(), center.getLonE6());
        return cachedCenter;
    }

    /**
     * Searches for a scale that shows p inside the padded screen. Starting at 0.5 and dividing by
     * 1.01 each pass, it tries about 279 scales down to 0.03125. Nothing happens when p is null or
     * both screen sizes are 0. The bounds test is strict, so a point on an edge keeps shrinking
     * the scale.
     */
    private void fitToScreenRect(GeoPoint p, android.graphics.Rect screenPadding) {
        if (p == null) {
            return;
        }
        if (TextureUtils.screenWidth == 0 && TextureUtils.screenHeight == 0) {
            return;
        }
        Rect screenRect = new Rect(0, 0, TextureUtils.screenWidth, TextureUtils.screenHeight);
        if (screenPadding != null) {
            screenRect.left += screenPadding.left;
            screenRect.right -= screenPadding.right;
            screenRect.top += screenPadding.top;
            screenRect.bottom -= screenPadding.bottom;
        }
        ScreenPoint sp = new ScreenPoint();
        final float oldScale = getEngineScale();
        float targetScale = 1 / 2f;

        // 逐步缩小,直到目标点落入屏幕区域内
        while (targetScale >= 0.03125F) {
            // Scale listeners are held back during the search and told once afterwards if the
            // scale changed.
            setScaleClampedNotify(targetScale, false);
            mapPixelToRotatedScreen(geoToMapPixel(p,sp),sp);
            if (sp.screenX > screenRect.left && sp.screenX < screenRect.right &&
                    sp.screenY > screenRect.top && sp.screenY < screenRect.bottom) {
                break;
            }
            targetScale = targetScale / 1.01f;
        }

        if (oldScale != getEngineScale()) {
            notifyScaleChanged();
        }
    }


    /**
     * Called by dispatchAction after each camera-changing action.
     */
    private MapViewDelegate.SimpleCallback actionResultListener = null;

    public void setPerformListener(MapViewDelegate.SimpleCallback performListner) {
        this.actionResultListener = performListner;
    }

    /**
     * Leaving level 4 or 19 re-enables both buttons, reaching 4 disables zoom out, and reaching 19
     * disables zoom in. Any of these posts levelChangeCallback once, removing a pending post
     * first.
     */
    private void updateZoomEnablement(int iCurLevel, int scaleLevel) {
        boolean boChangeVisible = false;
        if(iCurLevel == 4 || iCurLevel == 19) {
            zoomInEnabled = true;
            zoomOutEnabled = true;
            boChangeVisible = true;
        } else if(scaleLevel == 4) {
            zoomInEnabled = true;
            zoomOutEnabled = false;
            boChangeVisible =  true;
        } else if(scaleLevel == 19) {
            zoomInEnabled  = false;
            zoomOutEnabled = true;
            boChangeVisible =  true;
        }
        if(boChangeVisible && handler != null &&  levelChangeCallback != null ) {
            handler.removeCallbacks(levelChangeCallback);
            handler.post(levelChangeCallback);
        }
    }

    public void setLevelChangeCallback(Runnable run) {
        this.levelChangeCallback = run;
    }

    public boolean isZoomInEnabled() {
        return zoomInEnabled;
    }

    public boolean isZoomOutEnabled() {
        return zoomOutEnabled;
    }
}
