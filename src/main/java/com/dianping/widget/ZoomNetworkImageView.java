/*
 * Shows a network image that can be pinched to zoom and dragged, and reports whether loading
 * succeeded or failed to an optional listener. Touch events go to the scale detector first, and to
 * the drag detector only when no pinch is under way. Both gesture callbacks call startMatrix and
 * then change the one shared mMatrix. Load results come in through the overridden request
 * callbacks, which tell the listener only about this view's current request while imageRetrieve is
 * FALSE.
 */
package com.dianping.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.dianping.dataservice.Request;
import com.dianping.dataservice.Response;

/**
 * A network image that can be pinched to zoom and dragged, for the metro map. The listener hears
 * when the image has arrived or could not be had; loading does not wait for the view to show.
 */
public class ZoomNetworkImageView extends NetworkImageView {

    public interface OnLoadImageListener {
        void onLoadSuccess();

        void onLoadFailed();
    }

    /**
     * Upper bound of mScale, where 1 is the size the scale type showed when the first gesture
     * began.
     */
    private static final float MAX_SCALE = 6f;

    private OnLoadImageListener mListener;
    private final Matrix mMatrix = new Matrix();
    private float mScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mDragDetector;

    public ZoomNetworkImageView(Context context) {
        this(context, null);
    }

    public ZoomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The caller keeps the view hidden until the image is there.
        requireBeforeAttach = true;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so that mScale stays between 1 and 6; for example, with mScale 4
                // and a detector factor of 2, the factor becomes min(6/4, 2) = 1.5, so mScale
                // becomes 6.
                float factor = Math.max(1f / mScale, Math.min(MAX_SCALE / mScale, detector.getScaleFactor()));
                mScale *= factor;
                startMatrix();
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
        mDragDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startMatrix();
                // onScroll distances are the previous point minus the current one, so they are
                // negated to move the image with the finger.
                mMatrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    public void setOnLoadImageListener(OnLoadImageListener listener) {
        mListener = listener;
        // An image that came before the listener was set is reported at once.
        if (listener != null && Boolean.TRUE.equals(imageRetrieve) && url != null) {
            // A placeholder being shown counts as a failed load.
            if (currentPlaceholder) {
                listener.onLoadFailed();
            } else {
                listener.onLoadSuccess();
            }
        }
    }

    /** Zooming starts from what the scale type shows. */
    private void startMatrix() {
        if (getScaleType() != ScaleType.MATRIX) {
            mMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // While a pinch is under way, drag handling is skipped so that the two-finger movement
        // does not also pan the image.
        if (!mScaleDetector.isInProgress()) {
            mDragDetector.onTouchEvent(event);
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void onRequestFinish(Request request, Response response) {
        // Computed before the super call, so the check uses the fields as they were when the
        // response arrived.
        boolean waiting = Boolean.FALSE.equals(imageRetrieve) && request == this.request;
        // A result that is not a Bitmap goes down the failure path, so the listener hears
        // onLoadFailed.
        if (waiting && !(response.result() instanceof Bitmap)) {
            onRequestFailed(request, response);
            return;
        }
        super.onRequestFinish(request, response);
        if (waiting && mListener != null) {
            mListener.onLoadSuccess();
        }
    }

    @Override
    public void onRequestFailed(Request request, Response response) {
        boolean waiting = Boolean.FALSE.equals(imageRetrieve) && request == this.request;
        super.onRequestFailed(request, response);
        if (waiting && mListener != null) {
            mListener.onLoadFailed();
        }
    }
}
