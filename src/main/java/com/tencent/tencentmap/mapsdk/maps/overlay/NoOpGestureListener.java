/*
 * Every callback in this class ignores its arguments and returns false, reporting the gesture as
 * not handled. A subclass can therefore override only the gestures it cares about and leave the
 * rest declined. Because it keeps no state, one instance can be shared by any number of owners.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.PointF;

public class NoOpGestureListener implements GestureListener {

    /**
     * Declining the first touch of a gesture here has no side effect; the only result is false.
     */
    @Override
    public boolean onDown(float x, float y) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        return false;
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        return false;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onMove(float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onSingleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onTouchBegin() {
        return false;
    }

    @Override
    public boolean onTouchCancel() {
        return false;
    }

    @Override
    public boolean onPinchScale(float distanceY) {
        return false;
    }

    @Override
    public boolean onPinchEnd() {
        return false;
    }

    /**
     * Both rotation forms, by angle and by vector, are declined alike, whatever the centers
     * passed.
     */
    @Override
    public boolean onRotate(PointF preCenter, PointF postCenter, float angle) {
        return false;
    }

    @Override
    public boolean onRotateVector(PointF preCenter, PointF postCenter, double preVector, double postVector) {
        return false;
    }

    @Override
    public boolean onTwoFingerTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onTouchUp(float x, float y) {
        return false;
    }
}
