/*
 * Keeps the header (child 0, and only when there are at least two children) between 0 and its full
 * height by rewriting its layout height. The full height is taken lazily by initHeaderHeight, on
 * layout or on the first touch, and all drag handling stays off until it is known.
 * onInterceptTouchEvent decides whether a vertical drag past the touch slop belongs to the layout.
 * onTouchEvent then resizes the header by each move's delta, and on release it animates the header
 * fully open or shut. Settling at full height through animateHeaderHeight reports
 * onHeaderExpanded.
 */
package com.dianping.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Vertical layout whose first child is a header that collapses and expands above the second
 * child (the content). A drag up collapses the header; a drag down expands it when the listener
 * gives up the touch (for a list: it is scrolled to its top). smoothSlideUp collapses it from code.
 */
public class StickyLayout extends LinearLayout {

    /**
     * giveUpTouchEvent: true lets the layout take a downward drag to expand the header.
     * onHeaderExpanded: called once a drag has opened the header fully.
     */
    public interface OnGiveUpTouchEventListener {
        boolean giveUpTouchEvent(MotionEvent event);

        void onHeaderExpanded();
    }

    private static final int ANIMATION_DURATION = 300;

    private OnGiveUpTouchEventListener mListener;
    /**
     * Stays -1 until initHeaderHeight takes a positive full height, and never changes after that.
     */
    private int mOriginalHeaderHeight = -1;
    /**
     * The current header height, kept within 0 to mOriginalHeaderHeight by setHeaderHeight.
     */
    private int mHeaderHeight;
    private final int mTouchSlop;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;
    /**
     * The running settle animation, or null; it is cleared when it finishes or when a new drag
     * cancels it.
     */
    private ValueAnimator mAnimator;

    public StickyLayout(Context context) {
        this(context, null);
    }

    public StickyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnGiveUpTouchEventListener(OnGiveUpTouchEventListener listener) {
        mListener = listener;
    }

    /**
     * Collapses the header with a short animation.
     */
    public void smoothSlideUp() {
        // Does nothing until the header's full height is known.
        if (initHeaderHeight()) {
            animateHeaderHeight(0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layout is the first point at which the header's measured height can be read.
        initHeaderHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!initHeaderHeight()) {
            return false;
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured from the down point, not from the last move, so the slop counts the
                // whole gesture.
                float dy = ev.getY() - mDownY;
                if (Math.abs(dy) > mTouchSlop) {
                    // Expanding also needs the listener's consent, though with no listener any
                    // downward drag on a part-collapsed header is taken. Collapsing needs no
                    // consent, so an upward drag goes to the header first while it still has
                    // height.
                    boolean expand = dy > 0 && mHeaderHeight < mOriginalHeaderHeight
                            && (mListener == null || mListener.giveUpTouchEvent(ev));
                    boolean collapse = dy < 0 && mHeaderHeight > 0;
                    if (expand || collapse) {
                        cancelAnimation();
                        mDragging = true;
                        // Restarting from here keeps the slop distance out of the first resize
                        // step.
                        mLastY = ev.getY();
                        return true;
                    }
                }
                break;
            default:
                mDragging = false;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!initHeaderHeight()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch: a drag may start on the header.
                mDownY = mLastY = ev.getY();
                mDragging = false;
                // Returning true keeps the following move events coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    cancelAnimation();
                    mDragging = true;
                    mLastY = ev.getY();
                }
                if (mDragging) {
                    // For example, with the header at 120 and the finger moving from y=300 to
                    // y=280, the height becomes 100; setHeaderHeight clamps any result.
                    setHeaderHeight(mHeaderHeight + (int) (ev.getY() - mLastY));
                    mLastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // Snaps to the nearer end: with a full height of 200, a header at 101 reopens
                    // to 200, while one at 100 closes to 0.
                    int target = mHeaderHeight * 2 > mOriginalHeaderHeight ? mOriginalHeaderHeight : 0;
                    animateHeaderHeight(target);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Takes the header's full height once (its fixed layout height, else its measured height).
     * Returns false while there is no header or its height is not known yet.
     */
    private boolean initHeaderHeight() {
        if (mOriginalHeaderHeight > 0) {
            return true;
        }
        View header = getHeader();
        if (header == null) {
            return false;
        }
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        // A positive fixed height wins; WRAP_CONTENT and MATCH_PARENT are negative, so the
        // measured height is used for them.
        int height = lp != null && lp.height > 0 ? lp.height : header.getMeasuredHeight();
        if (height <= 0) {
            return false;
        }
        mOriginalHeaderHeight = height;
        mHeaderHeight = height;
        return true;
    }

    private View getHeader() {
        // With only one child there is no content below it, so nothing counts as a header.
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private void setHeaderHeight(int height) {
        View header = getHeader();
        if (header == null) {
            return;
        }
        height = Math.max(0, Math.min(mOriginalHeaderHeight, height));
        mHeaderHeight = height;
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        // Skips setLayoutParams, and the layout request it makes, when the height has not changed.
        if (lp.height != height) {
            lp.height = height;
            header.setLayoutParams(lp);
        }
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void animateHeaderHeight(final int target) {
        cancelAnimation();
        // Already at the target, so it settles at once without an animator.
        if (mHeaderHeight == target) {
            onSettled(target);
            return;
        }
        mAnimator = ValueAnimator.ofInt(mHeaderHeight, target);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
                // Only the animator still held in mAnimator settles, so one that cancelAnimation
                // replaced or cancelled never reports.
                if (animation.getAnimatedFraction() >= 1f && mAnimator == animation) {
                    mAnimator = null;
                    onSettled(target);
                }
            }
        });
        mAnimator.start();
    }

    private void onSettled(int height) {
        // Only settling at full height is reported; collapsing to 0 tells the listener nothing.
        if (height == mOriginalHeaderHeight && mListener != null) {
            mListener.onHeaderExpanded();
        }
    }
}
