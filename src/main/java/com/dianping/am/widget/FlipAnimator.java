/*
 * Card-flip animation that rotates about the Y axis around a given center and swaps which of two
 * views is visible at the halfway point. It is built with the outgoing and incoming views,
 * optionally turned around with reverse(), then started on a view; it runs 600 ms, eased, and
 * keeps its end state.
 */
package com.dianping.am.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimator extends Animation {
    private float mCenterX;
    private float mCenterY;
    private Camera mCamera;
    private boolean mForward = true;
    private View mFromView;
    private View mToView;
    private boolean mVisibilitySwapped;

    public FlipAnimator(View fromView, View toView, int centerX, int centerY) {
        mFromView = fromView;
        mToView = toView;
        mCenterX = centerX;
        mCenterY = centerY;
        setDuration(600);
        setFillAfter(true);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Swaps the two views and turns off the sign change in applyTransformation, so the flip turns
     * the other way; returns this for chaining.
     */
    public FlipAnimator reverse() {
        mForward = false;
        View view = mToView;
        mToView = mFromView;
        mFromView = view;
        return this;
    }

    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here, which Animation calls before the first frame, so
        // applyTransformation can use it.
        mCamera = new Camera();
    }

    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The PI terms cancel, so the angle is 180 * interpolatedTime: 0 at start, 90 at the
        // midpoint, then shifted by -180 so it runs from -90 back to 0 while the incoming view
        // turns in from edge-on.
        float degrees = (float) ((180.0d * (interpolatedTime * Math.PI)) / Math.PI);
        if (interpolatedTime >= 0.5f) {
            degrees -= 180.0f;
            // The flag makes the visibility swap happen once instead of on every frame past the
            // midpoint.
            if (!this.mVisibilitySwapped) {
                this.mFromView.setVisibility(View.GONE);
                this.mToView.setVisibility(View.VISIBLE);
                this.mVisibilitySwapped = true;
            }
        }
        if (this.mForward) {
            degrees = -degrees;
        }
        Matrix matrix = t.getMatrix();
        this.mCamera.save();
        // The camera moves away by 150 * sin(pi * t), zero at both ends and 150 at the midpoint,
        // so the card appears to recede while edge-on.
        this.mCamera.translate(0.0f, 0.0f, (float) (150.0d * Math.sin(interpolatedTime * Math.PI)));
        this.mCamera.rotateY(degrees);
        this.mCamera.getMatrix(matrix);
        this.mCamera.restore();
        // Pre- and post-translating by the center makes the rotation pivot on that point instead
        // of the view's top-left corner.
        matrix.preTranslate(-this.mCenterX, -this.mCenterY);
        matrix.postTranslate(this.mCenterX, this.mCenterY);
    }
}
