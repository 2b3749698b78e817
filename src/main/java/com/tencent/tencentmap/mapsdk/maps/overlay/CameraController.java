/*
 * Turns camera requests (zoom, scroll, move, rotate, fit-to-bounds) into a queue of CameraMessage
 * steps, which AnimateHandler replays one at a time against the map engine's controller. Each
 * public request method adds one or more steps, and optionally a callback step, then sends one
 * trigger message. handleMessage removes the step at the head of the queue, applies it through the
 * controller, then posts a MapAction that carries a new message from the handler. Zoom levels are
 * converted to and from engine scale as powers of two, and level 20 serves as the fixed reference
 * in the fit calculations. stopAnimations skips the queue: it halts the engine animation and
 * discards pending steps, cancelling their callbacks.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.os.Handler;
import android.os.Message;

import com.tencent.map.gl.TextureUtils;
import com.tencent.tencentmap.mapsdk.maps.OnMapContinuousDownloadListener;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述　　: 控制地图的位置变换，包含移动，缩放，平移
 */
public class CameraController {

    /**
     * Created only when the constructor gets a non-null map. Every request method queues steps on
     * it and sends it a trigger message. It uses Handler's no-argument constructor, so it is bound
     * to the Looper of the thread that builds this controller.
     */
    public AnimateHandler handler = null;
    public int pendingX = 0;
    public int pendingY = 0;
    /**
     * Source of the controller used for every conversion and camera change. Like handler, it stays
     * null when the map passed in is null, so the other methods need a non-null map.
     */
    private MapRenderer mapEngine = null;

    public CameraController(MapOverlayView map) {
        if (map != null) {
            mapEngine = map.getEngine();
            handler = new AnimateHandler();
        }
    }

    /**
     * Estimates the zoom level at which both points fit in the given screen size. Their pixel
     * distances are multiplied by the current GL scale and divided by the screen size, and the
     * larger base-2 log is subtracted from 20. Example: scaled distances 2048 by 512 on a 512 by
     * 1024 screen give ratios 4 and 0.5, logs 2 and -1, so the result is 18.
     */
    private float calcZoomToFit(int iScreenWidth, int iScreenHigh, GeoPoint geoLeft, GeoPoint geoRight, boolean boWaiting) {
        ScreenPoint ptLeftUp = mapEngine.getController().geoToPixel(geoLeft, null);
        ScreenPoint ptRightDown = mapEngine.getController().geoToPixel(geoRight, null);
        double fWidthDist = ptRightDown.screenX - ptLeftUp.screenX;
        // The points may come in either order, so negative differences are made positive before
        // the log.
        if (fWidthDist < 0) {
            fWidthDist = Math.abs(fWidthDist);
        }
        double fHighDist = ptRightDown.screenY - ptLeftUp.screenY;
        if (fHighDist < 0) {
            fHighDist = Math.abs(fHighDist);
        }
        double fMapScale = mapEngine.getController().getGlScale();
        fWidthDist *= fMapScale;
        fHighDist *= fMapScale;
        float f;
        double dWidthLog = fWidthDist / iScreenWidth;
        // A ratio that is not positive has no log, so -1 is returned instead; a zero distance on
        // either axis ends here.
        if (dWidthLog <= 0) {
            f = -1f;
        } else {
            double dXRate = Math.log(dWidthLog) / Math.log(2);
            double dHighLog = fHighDist / iScreenHigh;
            if (dHighLog <= 0) {
                f = -1f;
            } else {
                double dYRate = Math.log(dHighLog) / Math.log(2);
                // The axis that needs more room decides, because the larger exponent gives the
                // lower level and so fits both distances.
                double dRate = Math.max(dXRate, dYRate);
                int iMaxLevel = 20;
                double iDestiLevel = iMaxLevel - dRate;
                f = (float) iDestiLevel;
            }
        }
        return f;
    }

    public void setContinuousDownloadListener(OnMapContinuousDownloadListener listener) {

    }

    /**
     * Queues a one-level zoom-in step, then an optional callback step, and sends one trigger
     * message; the handler doubles the scale, either animated or at once.
     */
    public void zoomIn(boolean boAnimati, TencentMap.CancelableCallback cancelBack) {
        AnimateHandler handler = this.handler;
        CameraMessage msgZoom = new CameraMessage(handler.typeZoomIn);
        msgZoom.zoomInFlag = true;
        msgZoom.animate = boAnimati;
        handler.enqueue(msgZoom);

        if (cancelBack != null) {
            CameraMessage callbackMsg = new CameraMessage(handler.typeCallback);
            callbackMsg.callback = cancelBack;
            handler.enqueue(callbackMsg);
        }

        // A single trigger starts the work; each applied step then posts a MapAction holding a new
        // message from the handler.
        this.handler.sendMessage(this.handler.obtainMessage());
    }

    /**
     * Mirror of zoomIn: the handler halves the scale instead of doubling it.
     */
    public void zoomOut(boolean boAnimati, TencentMap.CancelableCallback cancelBack) {
        AnimateHandler handler = this.handler;
        CameraMessage msgZoom = new CameraMessage(handler.typeZoomOut);
        msgZoom.zoomOutFlag = true;
        msgZoom.animate = boAnimati;
        handler.enqueue(msgZoom);

        if (cancelBack != null) {
            CameraMessage callbackMsg = new CameraMessage(handler.typeCallback);
            callbackMsg.callback = cancelBack;
            handler.enqueue(callbackMsg);
        }

        this.handler.sendMessage(this.handler.obtainMessage());
    }

    /**
     * Queues a scroll by the given pixel offsets. The handler negates both before applying them,
     * so scrollBy(10, 0) is applied as an offset of -10 on x.
     */
    public void scrollBy(float ixPixel, float iyPixel, boolean boAnimation, TencentMap.CancelableCallback cancelBack) {
        AnimateHandler handler = this.handler;
        CameraMessage msgScroll = new CameraMessage(handler.typeScroll);
        msgScroll.scrollX = ixPixel;
        msgScroll.scrollY = iyPixel;
        msgScroll.animate = boAnimation;
        handler.enqueue(msgScroll);
        if (cancelBack != null) {
            CameraMessage callbackMsg = new CameraMessage(handler.typeCallback);
            callbackMsg.callback = cancelBack;
            handler.enqueue(callbackMsg);
        }

        this.handler.sendMessage(this.handler.obtainMessage());
    }

    /**
     * Converts a screen-pixel offset from the center into the geographic point the center would
     * move to. The y offset is first divided by the skew factor, then both offsets are divided by
     * the GL scale to get engine point units. The result is rotated and applied to the center
     * point, and pointToGeo turns it into a GeoPoint. Example: at GL scale 2 with no rotation and
     * a skew factor of 1, an offset of (10, 0) moves the center point 5 units toward smaller x.
     */
    private GeoPoint offsetToGeo(double dx, double dy) {
        double mGlScale = mapEngine.getController().getGlScale();
        double d1 = dy / mapEngine.getController().getSkewFactor();
        double d2 = dx / mGlScale;
        double d3 = d1 / mGlScale;
        ScreenPoint dpCenter = mapEngine.getController().getCenterPoint();
        // rotate the offset by the current map rotation before applying it to the center
        dpCenter.screenX -= mapEngine.getController().getRotationCos() * d2 + mapEngine.getController().getRotationSin() * d3;
        dpCenter.screenY += -d2 * mapEngine.getController().getRotationSin() + mapEngine.getController().getRotationCos() * d3;
        GeoPoint geoPt = new GeoPoint();
        mapEngine.getController().pointToGeo(dpCenter, geoPt);
        return geoPt;
    }

    /**
     * Adds log2 of the GL scale to the engine's scale level, giving a fractional zoom. Example:
     * level 15 with GL scale 0.5 gives 14, and with GL scale 2 gives 16.
     */
    public float getZoom() {
        float fZoom = mapEngine.getController().getScaleLevel();
        double dglScale = mapEngine.getController().getGlScale();
        return (float) ((double) fZoom + Math.log(dglScale) / Math.log(2.0D));
    }

    /**
     * Builds an animated sequence from a CameraPosition. If the target is off screen, it first
     * queues a zoom out to a level that fits both the target and the current center. Then come the
     * move, then bearing and tilt, then a zoom to the requested level, or back to the starting
     * level when none was given. A null position does nothing and calls no callback.
     */
    public void animateCamera(CameraPosition camerPosi, TencentMap.CancelableCallback callback) {
        if (camerPosi != null) {
            float fBearing = camerPosi.bearing;
            float fTilt = camerPosi.tilt;
            LatLng target = camerPosi.target;
            boolean boHasBearing = true;
            boolean boHasTilt = true;
            // Float.MIN_VALUE marks a bearing or tilt that was not set, matching the defaults in
            // CameraMessage.
            if (fBearing == Float.MIN_VALUE) {
                boHasBearing = false;
            }

            if (fTilt == Float.MIN_VALUE) {
                boHasTilt = false;
            }

            GeoPoint geoPostion = null;
            float fCurrentZoom = getZoom();
            float fzoomToSpan = 0.0F;
            boolean boHasZoom = false;
            if (target != null) {
                geoPostion = GeoUtils.toGeoPoint(target);
                GeoPoint geoCenter = mapEngine.getController().getCenterGeo();
                ScreenPoint asPixel = mapEngine.getController().pointToScreen(mapEngine.getController().geoToPoint(geoPostion, null), null);
                // A fit zoom is computed only when the target's screen position falls outside
                // 0..screenWidth by 0..screenHeight. A target already on screen is moved to
                // without zooming.
                if (asPixel.screenX < 0.0D || asPixel.screenX > (double) TextureUtils.screenWidth || asPixel.screenY < 0.0D || asPixel.screenY > (double) TextureUtils.screenHeight) {
                    fzoomToSpan = calcZoomToFit(TextureUtils.screenWidth, TextureUtils.screenHeight, geoPostion, geoCenter, false);
                    if (fzoomToSpan != fCurrentZoom) {
                        boHasZoom = true;
                    }
                }
            }

            if (boHasZoom) {
                // The intermediate step is kept only when it zooms out and stays above level 5.
                // Otherwise boHasZoom is cleared, so no return zoom is queued unless the position
                // gives its own zoom. Example: at level 16 with a fit level of 11, the camera goes
                // to 11, moves, then returns to 16.
                if (fzoomToSpan > 5.0F && fzoomToSpan < fCurrentZoom) {
                    CameraMessage zoomMsg = new CameraMessage(handler.typeZoomTo);
                    zoomMsg.zoom = fzoomToSpan;
                    zoomMsg.animate = true;
                    handler.enqueue(zoomMsg);
                } else {
                    boHasZoom = false;
                }
            }

            if (geoPostion != null) {
                CameraMessage moveMsg = new CameraMessage(handler.typeMoveTo);
                moveMsg.geoPoint = geoPostion;
                moveMsg.animate = true;
                handler.enqueue(moveMsg);
            }

            if (boHasBearing || boHasTilt) {
                // Values that were not set keep the Float.MIN_VALUE sentinel in the rotate step.
                if (!boHasBearing) {
                    fBearing = Float.MIN_VALUE;
                }

                if (!boHasTilt) {
                    fTilt = Float.MIN_VALUE;
                }

                CameraMessage rotMsg = new CameraMessage(handler.typeRotate);
                rotMsg.bearing = fBearing;
                rotMsg.tilt = fTilt;
                rotMsg.animate = true;
                handler.enqueue(rotMsg);
            }

            // fCurrentZoom still holds the level read before any step was queued, so the final
            // zoom returns there unless the position gives its own positive zoom.
            if (camerPosi.zoom > 0.0F || boHasZoom) {
                if (camerPosi.zoom > 0.0F) {
                    fCurrentZoom = camerPosi.zoom;
                }

                CameraMessage zoomMsg = new CameraMessage(handler.typeZoomTo);
                zoomMsg.zoom = fCurrentZoom;
                zoomMsg.animate = true;
                handler.enqueue(zoomMsg);
            }

            if (callback != null) {
                CameraMessage callbackMsg = new CameraMessage(handler.typeCallback);
                callbackMsg.callback = callback;
                handler.enqueue(callbackMsg);
            }

            // All the steps queued above share this one trigger message.
            handler.sendMessage(handler.obtainMessage());
        }
    }

    /**
     * Applies a CameraPosition without animation. zoomTo and moveTo each queue their own step and
     * send their own trigger, so the zoom is queued before the move. A bearing or tilt step
     * follows with its own trigger. A zoom of zero or less is skipped, and so is a null target.
     */
    public void moveCamera(CameraPosition camerPosi) {
        if (camerPosi != null) {
            float fBearing = camerPosi.bearing;
            float fTilt = camerPosi.tilt;
            LatLng target = camerPosi.target;
            boolean boHasBearing = true;
            boolean boHasTilt = true;
            if (fBearing == Float.MIN_VALUE) {
                boHasBearing = false;
            }

            if (fTilt == Float.MIN_VALUE) {
                boHasTilt = false;
            }

            GeoPoint geoPostion = null;
            if (target != null) {
                geoPostion = GeoUtils.toGeoPoint(target);
            }

            if (camerPosi.zoom > 0.0F) {
                this.zoomTo(camerPosi.zoom, false, null);
            }

            if (geoPostion != null) {
                this.moveTo(geoPostion, false, null);
            }

            if (boHasBearing || boHasTilt) {
                // Unlike animateCamera, a missing bearing or tilt is filled from the engine's
                // current value, so setting only one keeps the other as it is.
                if (!boHasBearing) {
                    fBearing = mapEngine.getController().getBearing();
                }

                if (!boHasTilt) {
                    fTilt = mapEngine.getController().getTilt();
                }

                CameraMessage rotMsg = new CameraMessage(handler.typeRotate);
                rotMsg.bearing = fBearing;
                rotMsg.tilt = fTilt;
                rotMsg.animate = false;
                handler.enqueue(rotMsg);
                handler.sendMessage(handler.obtainMessage());
            }
        }

    }

    /**
     * Changes the zoom by fZoom levels relative to the current zoom, with each level a factor of
     * two in scale. For example, -2 gives a factor of 1/4 and a scale-down, and 1 gives a factor
     * of 2 and a scale-up. Zero does nothing. Without animation, the current scale is multiplied
     * by the factor.
     */
    private void applyZoom(float fZoom, boolean boAminate) {
        if (fZoom != 0.0F) {
            float fSpanRate;
            if (fZoom < 0.0F) {
                fSpanRate = (float) (1.0D / Math.pow(2.0D, Math.abs((double) fZoom)));
            } else {
                fSpanRate = (float) (1.0D / Math.pow(0.5D, Math.abs((double) fZoom)));
            }

            if (boAminate) {
                if (fSpanRate < 1.0F) {
                    mapEngine.getController().animateScaleDown(fSpanRate, null);
                } else {
                    mapEngine.getController().animateScaleUp(fSpanRate, null);
                }
            } else {
                float fTotalScale = mapEngine.getController().getScale();
                float fNewTarget = fTotalScale * fSpanRate;
                mapEngine.getController().setScale(fNewTarget);
            }
        }

    }

    /**
     * Queues a relative zoom by fZoom levels, which the handler applies through applyZoom.
     */
    public void zoomBy(float fZoom, boolean boAminate, TencentMap.CancelableCallback cancelBack) {
        AnimateHandler handler = this.handler;
        CameraMessage msgZoomBy = new CameraMessage(handler.typeZoomBy);
        msgZoomBy.zoom = fZoom;
        msgZoomBy.animate = boAminate;
        handler.enqueue(msgZoomBy);
        if (cancelBack != null) {
            CameraMessage callbackMsg = new CameraMessage(handler.typeCallback);
            callbackMsg.callback = cancelBack;
            handler.enqueue(callbackMsg);
        }

        this.handler.sendMessage(this.handler.obtainMessage());
    }

    /**
     * Uses the same factor as applyZoom, but the animated path keeps the pixel (ffixX, ffixY)
     * fixed. The non-animated path only rescales and ignores the pivot.
     */
    public void applyZoomAtPixel(float fZoom, float ffixX, float ffixY, boolean boAminate) {
        if (fZoom != 0.0F) {
            float fSpanRate;
            if (fZoom < 0.0F) {
                fSpanRate = (float) (1.0D / Math.pow(2.0D, Math.abs((double) fZoom)));
            } else {
                fSpanRate = (float) (1.0D / Math.pow(0.5D, Math.abs((double) fZoom)));
            }

            if (boAminate) {
                if (fSpanRate < 1.0F) {
                    mapEngine.getController().animateScaleDownAt(fSpanRate, ffixX, ffixY, null);
                } else {
                    mapEngine.getController().animateScaleUpAt(fSpanRate, ffixX, ffixY, null);
                }
            } else {
                float fTotalScale = mapEngine.getController().getScale();
                float fNewTarget = fTotalScale * fSpanRate;
                mapEngine.getController().setScale(fNewTarget);
            }
        }

    }

    /**
     * Queues a pivot zoom; the pivot coordinates are truncated to int when stored in the step.
     */
    public void zoomAtPixel(float fZoom, float ffixX, float ffixY, boolean boAminate, TencentMap.CancelableCallback cancelBack) {
        AnimateHandler handler = this.handler;
        CameraMessage msgZoomByFixing = new CameraMessage(handler.typeZoomAt);
        msgZoomByFixing.zoom = fZoom;
        msgZoomByFixing.animate = boAminate;
        msgZoomByFixing.pivotX = (int) ffixX;
        msgZoomByFixing.pivotY = (int) ffixY;
        handler.enqueue(msgZoomByFixing);
        if (cancelBack != null) {
            CameraMessage callbackMsg = new CameraMessage(handler.typeCallback);
            callbackMsg.callback = cancelBack;
            handler.enqueue(callbackMsg);
        }

        this.handler.sendMessage(this.handler.obtainMessage());
    }

    /**
     * Sets an absolute zoom level, using target scale 1 / 2^(maxLevel - level), with levels above
     * the maximum clamped to it. Example with max level 20: level 18 gives 0.25 and level 22 gives
     * 1. The animated path divides the target by the current scale to get a relative factor, so a
     * current scale of 0.5 gives 0.5 and a scale-down. A level exactly equal to getZoom() does
     * nothing.
     */
    public void zoomToLevel(float fZoom, boolean boAnimate) {
        float fCurrentlevel = getZoom();
        if (fZoom != fCurrentlevel) {
            int imaxlevel = mapEngine.getController().getMaxLevel();
            double dTargetRate = 1.0 / Math.pow(2.0, imaxlevel - (fZoom >= imaxlevel ? imaxlevel : fZoom));
            if (boAnimate) {
                float fTotalScale = mapEngine.getController().getScale();
                float fSpanRate = (float) (dTargetRate / fTotalScale);
                if (fSpanRate < 1.0F) {
                    mapEngine.getController().animateScaleDown(fSpanRate, null);
                } else {
                    mapEngine.getController().animateScaleUp(fSpanRate, null);
                }
            } else {
                mapEngine.getController().setScale(dTargetRate);
            }
        }
    }

    /**
     * Queues an absolute zoom step, which the handler applies through zoomToLevel.
     */
    public void zoomTo(float fZoom, boolean boAnimate, TencentMap.CancelableCallback cancelBack) {
        AnimateHandler handler = this.handler;
        CameraMessage msgzoomTo = new CameraMessage(handler.typeZoomTo);
        msgzoomTo.zoom = fZoom;
        msgzoomTo.animate = boAnimate;
        handler.enqueue(msgzoomTo);
        if (cancelBack != null) {
            CameraMessage callbackMsg = new CameraMessage(handler.typeCallback);
            callbackMsg.callback = cancelBack;
            handler.enqueue(callbackMsg);
        }

        this.handler.sendMessage(this.handler.obtainMessage());
    }

    /**
     * Queues a center change; a null position queues nothing, not even the callback.
     */
    public void moveTo(GeoPoint geoPosition, boolean boAnimate, TencentMap.CancelableCallback cancelBack) {
        if (geoPosition != null) {
            AnimateHandler handler = this.handler;
            CameraMessage msgNewLatlng = new CameraMessage(handler.typeMoveTo);
            msgNewLatlng.geoPoint = geoPosition;
            msgNewLatlng.animate = boAnimate;
            handler.enqueue(msgNewLatlng);
            if (cancelBack != null) {
                CameraMessage callbackMsg = new CameraMessage(handler.typeCallback);
                callbackMsg.callback = cancelBack;
                handler.enqueue(callbackMsg);
            }

            handler.sendMessage(handler.obtainMessage());
        }
    }

    /**
     * Returns the engine's city name at the given point, or null for a null point.
     */
    public String encodeLatLng(LatLng mlatlng) {
        String s1;
        if (mlatlng == null) {
            s1 = null;
        } else {
            GeoPoint geoLoc = GeoUtils.toGeoPoint(mlatlng);
            s1 = mapEngine.cityNameAt(geoLoc);
        }

        return s1;
    }

    /**
     * Builds a CameraPosition centered on the midpoint of the two corners. Its level is the
     * highest whole level at which their pixel span fits inside the view minus the padding on each
     * side. Bearing and tilt are reset to 0.
     */
    public CameraPosition getCameraPositionForBounds(int iMapViewWidth, int iMapViewHeight, int iPadding, LatLng latlngLeftDown, LatLng latlngRightUp) {
        GeoPoint geoLeftDown = GeoUtils.toGeoPoint(latlngLeftDown);
        GeoPoint geoRightUp = GeoUtils.toGeoPoint(latlngRightUp);
        int iMaxLevel = 20;
        ScreenPoint ptLeftUp = mapEngine.getController().geoToPixel(geoLeftDown, null);
        ScreenPoint ptRightDown = mapEngine.getController().geoToPixel(geoRightUp, null);
        double fWidthDist = ptRightDown.screenX - ptLeftUp.screenX;
        if (fWidthDist < 0) {
            fWidthDist = Math.abs(fWidthDist);
        }

        double fHighDist = ptRightDown.screenY - ptLeftUp.screenY;
        if (fHighDist < 0) {
            fHighDist = Math.abs(fHighDist);
        }

        double fMapScale = 1;
        fWidthDist *= fMapScale;
        fHighDist *= fMapScale;

        // Padding is taken from both sides. A result of zero or less is clamped to 1 so the
        // division below stays defined. Example: 1080 by 1920 with padding 40 leaves 1000 by 1840.
        int iScreenWidth = iMapViewWidth - 2 * iPadding;
        int iScreenHigh = iMapViewHeight - 2 * iPadding;
        if (iScreenWidth <= 0) {
            iScreenWidth = 1;
        }

        if (iScreenHigh <= 0) {
            iScreenHigh = 1;
        }

        double dXRate = Math.log(fWidthDist / (double) iScreenWidth) / Math.log(2.0D);
        double dYRate = Math.log(fHighDist / (double) iScreenHigh) / Math.log(2.0D);
        double dRate = Math.max(dXRate, dYRate);
        // Rounding the exponent up lowers the level, so the bounds fit rather than spill over.
        // Example: spans of 3000 by 1000 in 1000 by 1840 give log2 values of about 1.58 and -0.88.
        // ceil(1.58) is 2, so the level is 18.
        int iLevelSpan = (int) Math.ceil(dRate);
        int iDestiLevel = iMaxLevel - iLevelSpan;
        // The center is the plain average of the two latitudes and the two longitudes.
        double dlat = (latlngLeftDown.latitude + latlngRightUp.latitude) / 2.0D;
        double dlong = (latlngLeftDown.longitude + latlngRightUp.longitude) / 2.0D;
        LatLng mlatlng = new LatLng(dlat, dlong);
        return CameraPosition.builder().target(mlatlng).zoom(iDestiLevel).bearing(0.0F).tilt(0.0F).build();
    }

    /**
     * Sent directly rather than queued, so it can stop the engine animation and empty the queue
     * while steps are still pending.
     */
    public void stopAnimations() {
        handler.sendEmptyMessage(handler.typeStop);
    }

    /**
     * Callback type that receives a MapAction.
     */
    public interface MapTaskListener {
        void onTask(MapAction message);
    }

    /**
     * Holds the queue of camera steps and replays it. A step leaves the front of the queue only
     * when a message arrives, so steps run strictly in the order they were queued, one per
     * message.
     */
    class AnimateHandler extends Handler {
        /**
         * Step type codes. handleMessage switches on the same literal values 1 to 10, so the two
         * must change together.
         */
        public final int typeZoomTo;
        public final int typeMoveTo;
        public final int typeRotate;
        public final int typeCallback;
        public final int typeStop;
        public final int typeZoomIn;
        public final int typeZoomOut;
        public final int typeScroll;
        public final int typeZoomBy;
        public final int typeZoomAt;
        public final int typeReserved;
        List<CameraMessage> queue;
        /**
         * Starts true and is set true again whenever the queue is found empty. Together with
         * message code 100, it decides whether a message is processed.
         */
        boolean ready;

        AnimateHandler() {
            this.typeZoomTo = 1;
            this.typeMoveTo = 2;
            this.typeRotate = 3;
            this.typeCallback = 4;
            this.typeStop = 5;
            this.typeZoomIn = 6;
            this.typeZoomOut = 7;
            this.typeScroll = 8;
            this.typeZoomBy = 9;
            this.typeZoomAt = 10;
            this.typeReserved = 11;
            this.queue = new ArrayList<>();
            this.ready = true;
        }

        /**
         * A stop message halts the engine animation and cancels pending steps. Any other message
         * that passes the check removes the head step and applies it; an empty queue just sets
         * ready.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100 || this.ready) {
                if (msg != null && msg.what == typeStop) {
                    mapEngine.getController().stopAnimation();
                    cancelPending();
                } else if (this.queue == null) {
                    this.ready = true;
                } else if (this.queue.size() == 0) {
                    this.ready = true;
                } else {
                    // Removing only the head means each incoming message drives exactly one step.
                    CameraMessage animateMsg = this.queue.remove(0);
                    if (animateMsg != null) {
                        boolean boAnimate = animateMsg.animate;
                        switch (animateMsg.type) {
                            case 1:
                                zoomToLevel(animateMsg.zoom, boAnimate);
                                break;
                            case 2:
                                mapEngine.getController().setCenter(animateMsg.geoPoint, boAnimate);
                                break;
                            case 3:
                                mapEngine.getController().setBearingAndTilt(animateMsg.bearing, animateMsg.tilt, null, boAnimate);
                                break;
                            // The callback is wrapped in an ActionCallback and posted to the
                            // controller as a MapAction, rather than called directly here.
                            case 4:
                                if (animateMsg.callback != null) {
                                    ActionCallback callback = new ActionCallback(animateMsg.callback);
                                    MapAction actCallback = new MapAction(callback);
                                    mapEngine.getController().postAction(actCallback);
                                }
                                break;
                            // Stop is handled before the switch, so a queued step of type 5 does
                            // nothing.
                            case 5:
                            default:
                                break;
                            case 6:
                                if (boAnimate) {
                                    mapEngine.getController().animateScaleUp(2.0F, null);
                                } else {
                                    float fScale = mapEngine.getController().getScale();
                                    mapEngine.getController().setScale(2.0F * fScale);
                                }
                                break;
                            case 7:
                                if (boAnimate) {
                                    mapEngine.getController().animateScaleDown(0.5F, null);
                                } else {
                                    float fScale = mapEngine.getController().getScale();
                                    mapEngine.getController().setScale(fScale / 2.0F);
                                }
                                break;
                            case 8:
                                // Offsets are negated before use. The animated path converts them
                                // to a new center with offsetToGeo; the direct path scrolls the
                                // controller.
                                int ixPixel = -((int) animateMsg.scrollX);
                                int iyPixel = -((int) animateMsg.scrollY);
                                if (boAnimate) {
                                    GeoPoint geoNewCenter = offsetToGeo((double) ixPixel, (double) iyPixel);
                                    mapEngine.getController().animateToCenter(geoNewCenter);
                                } else {
                                    mapEngine.getController().scrollBy((double) ixPixel, (double) iyPixel);
                                }
                                break;
                            case 9:
                                applyZoom(animateMsg.zoom, boAnimate);
                                break;
                            case 10:
                                applyZoomAtPixel(animateMsg.zoom, (float) animateMsg.pivotX, (float) animateMsg.pivotY, boAnimate);
                                break;
                        }

                        // After each applied step, a MapAction with code -1 and a fresh message
                        // from this handler is posted to the controller. The next queued step is
                        // taken when a message next reaches handleMessage.
                        MapAction actMsg = new MapAction(-1, null);
                        Message m = this.obtainMessage();
                        actMsg.message = m;
                        mapEngine.getController().postAction(actMsg);
                    }
                }
            }

        }

        /**
         * Appends without sending anything; callers send the trigger after queuing all their
         * steps.
         */
        public void enqueue(CameraMessage msg) {
            if (this.queue != null) {
                this.queue.add(msg);
            }

        }

        /**
         * Drains the queue from the front, using the size read before the loop. Callback steps get
         * onCancel; other steps are dropped without notice.
         */
        public void cancelPending() {
            if (this.queue != null) {
                int iSize = this.queue.size();
                if (iSize != 0) {
                    for (int i = 0; i < iSize; ++i) {
                        CameraMessage msg = this.queue.remove(0);
                        if (msg != null && msg.type == typeCallback) {
                            msg.callback.onCancel();
                        }
                    }

                }
            }
        }
    }

    /**
     * One queued camera step, where type selects which fields the handler reads. Types 1, 9 and 10
     * read zoom; 2 reads geoPoint; 3 reads bearing and tilt. Type 4 reads callback, 8 reads
     * scrollX and scrollY, and 10 also reads pivotX and pivotY.
     */
    class CameraMessage {
        int type = 0;
        float zoom = 0.0F;
        GeoPoint geoPoint = null;
        /**
         * The default Float.MIN_VALUE matches the not-set marker used for CameraPosition bearing
         * and tilt.
         */
        float bearing = Float.MIN_VALUE;
        float tilt = Float.MIN_VALUE;
        boolean animate = false;
        /**
         * Set by zoomIn and zoomOut, though the handler chooses the action by type alone.
         */
        boolean zoomInFlag = false;
        boolean zoomOutFlag = false;
        float scrollX = 0.0F;
        float scrollY = 0.0F;
        int pivotX = 0;
        int pivotY = 0;
        TencentMap.CancelableCallback callback = null;

        public CameraMessage(int type) {
            this.type = type;
        }
    }
}
