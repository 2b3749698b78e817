/*
 * Hosts a route summary panel that the user drags up and down and that snaps to one of three
 * states: full screen with its top at 0, half height with its top at the container's middle, or
 * collapsed with only the drag bar showing. A touch listener on the panel moves it with the finger
 * through direct layout() calls. On release, the listener picks a target state from the drag
 * distance and the current state, and animates translationY toward it. When the animation ends,
 * the translation is folded back into the panel's real layout position and reset to zero.
 * adjustRouteView sizes the inner container, step list and switch bar to match, and onLayout
 * restores the panel's manual bounds after each normal layout pass.
 */
package com.dianping.am.map;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dianping.am.R;
import com.dianping.app.NovaActivity;
import com.dianping.util.DPUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * 包含拖拽条的FramLayout，routeSummary为拖拽view，支持拖拽移动
 */
public class RouteFramLayout extends FrameLayout {

    /**
     * Recreated in onSizeChanged so that it always holds the current container width and height.
     */
    private LayoutClickListener layoutClickListener;

    private LinearLayout scrollView;
    private LinearLayout routeSummary;
    private ListView routeStep;
    private View routeSwitch;
    private ImageView arrowView;

    private Context mContext;

    // 0: 全屏, 1: 居中, 2: 底部
    int state;

    // 如果上下方向滑动如果小于这个值，则不进行屏幕切换，回到该有的状态下
    int MIN_MOVE_VALUE;
    // summary露出的部分，下面这两个值是一个的。
    int DRAG_BAR_VALUE;
    /**
     * Height of the switch bar at the top of the inner container; the step list is laid out
     * starting below it.
     */
    int SWITCH_BAR_VALUE;
    // summary到达分界线，显示 反弹效果
    int ANIMATION_BOUND_VALUE;
    // List底部露出的高度
    int BUTTOM_LIST_HEIGHT;
    int MAX_SHOW_HEIGHT;
    /**
     * True from animation start until end or cancel; onTouch swallows every event while it is set.
     */
    boolean isAniating;
    /**
     * Used for taps and as the scale for drag-derived durations; any duration of at least 200 that
     * is not FAST_ANIMATION_DURATION gets bounce keyframes.
     */
    int MAX_ANIMATION_DURATION = 600;
    int FAST_ANIMATION_DURATION = 100;

    public RouteFramLayout(Context context) {
        super(context);
        mContext = context;
    }

    public RouteFramLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public RouteFramLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * The child ids looked up here must exist in the inflated layout, because later code
     * dereferences these views without checks.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        routeSummary = (LinearLayout) findViewById(R.id.route_cont);
        arrowView = (ImageView) findViewById(R.id.arrow);
        scrollView = (LinearLayout) findViewById(R.id.route_layout);
        routeStep = (ListView) findViewById(R.id.route_step);

        routeSwitch = findViewById(R.id.route_switch);
        MIN_MOVE_VALUE = DPUtils.dip2px(getContext(), 20);
        DRAG_BAR_VALUE = DPUtils.dip2px(getContext(), 30);
        SWITCH_BAR_VALUE = DPUtils.dip2px(routeSwitch.getContext(), 30);
        ANIMATION_BOUND_VALUE = DPUtils.dip2px(getContext(), 15);
        // With this at zero, the collapsed state shows nothing below the drag bar.
        BUTTOM_LIST_HEIGHT = DPUtils.dip2px(getContext(), 0);
        MAX_SHOW_HEIGHT = 500;

    }

    /**
     * Places the panel for the current state. For example, with h = 1000, state 1 puts its top at
     * 500, and state 2 puts it at 1000 - DRAG_BAR_VALUE.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutClickListener = new LayoutClickListener(w, h);
        routeSummary.setOnTouchListener(layoutClickListener);
        if (state == 0) {
            routeSummary.layout(0, 0, w, h);
            arrowView.setImageResource(R.drawable.map_pull_down);
        } else if (state == 1) {
            routeSummary.layout(0, h / 2, w, h);
            arrowView.setImageResource(R.drawable.map_pull_down);
        } else {
            routeSummary.layout(0, h - DRAG_BAR_VALUE - BUTTOM_LIST_HEIGHT, w, h);
            arrowView.setImageResource(R.drawable.map_pull_up);
        }
    }

    /**
     * Only records the state; the panel moves to it on the next onSizeChanged, not here.
     */
    public void updateFramLayout(int state) {
        this.state = state;
    }

    /**
     * Drives the whole gesture: it tracks a press, moves the panel during the drag, and on release
     * chooses an animation; as the animator listener it also finalizes the layout.
     */
    class LayoutClickListener implements OnTouchListener, Animator.AnimatorListener {

        /**
         * Raw screen Y at ACTION_DOWN, compared with the release Y to get the total drag distance.
         */
        int orgY;

        boolean isMoved;

        int containerHeight, containerWidth;

        boolean isPressing;

        /**
         * Together with isMoved, decides a tap: under 200 ms and no single step over 10 px.
         */
        long pressTimeMillis;

        int lastX;

        int lastY;

        public LayoutClickListener(int width, int height) {
            containerWidth = width;
            containerHeight = height;
        }

        public boolean onTouch(View v, MotionEvent event) {
            // 动画进行中时吞掉触摸事件
            if (isAniating) {
                return true;
            }
            int y;
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    pressTimeMillis = System.currentTimeMillis();
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    isPressing = true;
                    orgY = lastY;
                    isMoved = false;
                    // At press, the panel is stretched so its bottom sits a full container height
                    // below its top, so its content is fully laid out if it is dragged upward.
                    v.layout(0, v.getTop(), v.getWidth(), v.getTop() + containerHeight);
                    adjustRouteView(0, scrollView.getTop(), scrollView.getWidth(), containerHeight);
                    scrollView.requestLayout();
                    routeStep.requestLayout();
                    routeSwitch.requestLayout();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!isPressing) {
                        return false;
                    }
                    // Measured from the previous event, not from the press, so the panel follows
                    // the finger step by step.
                    int dy = (int) event.getRawY() - lastY;

                    // Only a step of more than 10 px in either direction marks the gesture as moved.
                    if (Math.abs(dy) > 10) {
                        isMoved = true;
                    }
                    y = v.getTop() + dy;
                    int bottom = containerHeight;
                    // Clamps the top between 0 and bottom - DRAG_BAR_VALUE so the drag bar stays
                    // on screen; with a 1000 px container and a 90 px bar, y stays within 0..910.
                    if (y < 0) {
                        y = 0;
                    }
                    if (y > bottom - DRAG_BAR_VALUE) {
                        y = bottom - DRAG_BAR_VALUE;
                    }
                    v.layout(0, y, v.getWidth(), bottom);
                    // Inner views are sized to the visible part of the panel, bottom - y.
                    adjustRouteView(0, DRAG_BAR_VALUE, scrollView.getWidth(), bottom - y);
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    // On ICE_CREAM_SANDWICH_MR1 and earlier, a full layout is also requested after
                    // the manual layout() calls.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        requestLayout();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                    // A quick, unmoved press toggles between the middle and collapsed states
                    // instead of snapping by distance.
                    if (System.currentTimeMillis() - pressTimeMillis < 200 && !isMoved) {
                        tapAnimation();
                        return true;
                    }
                    // Total travel is the raw release Y minus the press Y; positive means the
                    // finger moved down.
                    int top2 = (int) event.getRawY();
                    doAnimateMove(orgY, top2);
                    isPressing = false;
                    break;
            }
            return false;
        }

        /**
         * When isUp is set, the panel first gets a full container height below its current top, so
         * content is not cut off while it rises.
         */
        private void move2Top(int duration, boolean isUp) {
            if (isUp) {
                routeSummary.layout(0, routeSummary.getTop(), routeSummary.getWidth(), routeSummary.getTop() + containerHeight);
                adjustRouteView(0, scrollView.getTop(), routeSummary.getWidth(), containerHeight);
                scrollView.requestLayout();
                routeStep.requestLayout();
                routeSwitch.requestLayout();
            }
            // Derived durations can be tiny or negative when the drag covers most of the distance,
            // so anything under 100 ms is raised to 100.
            if (duration < 100) {
                duration = 100;
                Log.e("", "move2Top(int duration, boolean isUp) pass the wrong duration");
            }
            // The state is set before animating so that onAnimationEnd lays out the target
            // position.
            state = 0;
            ObjectAnimator ani;
            // Bounce keyframes: reach the top, drop back by ANIMATION_BOUND_VALUE, then return;
            // with top 500 and bound 45 they are 0, -500, -455, -500.
            if (duration != FAST_ANIMATION_DURATION && duration >= 200) {
                ani = ObjectAnimator.ofFloat(
                        routeSummary,
                        "translationY",
                        new float[] { 0, -routeSummary.getTop(), -routeSummary.getTop() + ANIMATION_BOUND_VALUE, -routeSummary.getTop() })
                        .setDuration(duration);
            } else {
                ani = ObjectAnimator
                        .ofFloat(routeSummary, "translationY", new float[] { 0, -routeSummary.getTop() }).setDuration(duration);
            }
            arrowView.setImageResource(R.drawable.map_pull_down);

            ani.addListener(this);
            ani.start();
        }

        private void move2Center(int duration, boolean isUp) {
            ((NovaActivity) mContext).statisticsEvent("route", "route_pull_up", "", 0);
            if (isUp) {
                routeSummary.layout(0, routeSummary.getTop(), routeSummary.getWidth(), routeSummary.getTop() + containerHeight);
                adjustRouteView(0, scrollView.getTop(), scrollView.getWidth(), containerHeight);
                scrollView.requestLayout();
                routeStep.requestLayout();
                routeSwitch.requestLayout();
            }
            if (duration < 100) {
                duration = 100;
                Log.e("", "move2Top(int duration, boolean isUp) pass the wrong duration");
            }
            state = 1;
            ObjectAnimator ani;
            if (duration != FAST_ANIMATION_DURATION && duration >= 200) {
                // Signed distance to the midline, positive when moving down. With h = 1000, top
                // 200 and bound 45, the offset is 300 and the keyframes are 0, 345, 255, 300,
                // overshooting past the middle before settling.
                int offset = containerHeight / 2 - routeSummary.getTop();
                if (offset > 0) {
                    ani = ObjectAnimator.ofFloat(
                            routeSummary,
                            "translationY",
                            new float[] { 0, ANIMATION_BOUND_VALUE + offset, offset - ANIMATION_BOUND_VALUE, offset })
                            .setDuration(duration);
                } else {
                    ani = ObjectAnimator.ofFloat(
                            routeSummary,
                            "translationY",
                            new float[] { 0, offset - ANIMATION_BOUND_VALUE, ANIMATION_BOUND_VALUE + offset, offset })
                            .setDuration(duration);

                }
            } else {
                ani = ObjectAnimator.ofFloat(routeSummary, "translationY", new float[] { 0, containerHeight / 2 - routeSummary.getTop() })
                        .setDuration(duration);
            }
            arrowView.setImageResource(R.drawable.map_pull_down);
            ani.addListener(this);
            ani.start();
        }

        private void move2Bottom(int duration) {
            ((NovaActivity) mContext).statisticsEvent("route", "route_pull_down", "", 0);
            if (duration < 100) {
                duration = 100;
                Log.e("", "move2Top(int duration, boolean isUp) pass the wrong duration");
            }
            state = 2;
            ObjectAnimator ani;
            if (duration != FAST_ANIMATION_DURATION && duration >= 200) {
                // Translation that brings the top to containerHeight - DRAG_BAR_VALUE -
                // BUTTOM_LIST_HEIGHT, leaving only the drag bar visible.
                int offTemp = containerHeight - routeSummary.getTop() - DRAG_BAR_VALUE - BUTTOM_LIST_HEIGHT;
                ani = ObjectAnimator.ofFloat(
                        routeSummary,
                        "translationY",
                        new float[] { 0, offTemp, offTemp - ANIMATION_BOUND_VALUE, offTemp }).setDuration(
                        duration);
            } else {
                ani = ObjectAnimator.ofFloat(
                        routeSummary,
                        "translationY",
                        new float[] { 0, containerHeight - routeSummary.getTop() - DRAG_BAR_VALUE - BUTTOM_LIST_HEIGHT }).setDuration(
                        duration);
            }
            arrowView.setImageResource(R.drawable.map_pull_up);
            ani.addListener(this);
            ani.start();
        }

        /**
         * 触摸屏幕的时候触发动画效果
         */
        private void tapAnimation() {
            // A tap in the full-screen state matches neither branch and does nothing.
            if (state == 1) {
                move2Bottom(MAX_ANIMATION_DURATION);
            } else if (state == 2) {
                move2Center(MAX_ANIMATION_DURATION, true);
            }
        }

        /**
         * Chooses the target from the state and signed offset, and scales the duration by the
         * remaining distance relative to half the container; containerHeight >> 1 is that half.
         */
        private void doAnimateMove(int orgY, int curY) {
            float duration;
            float temp;
            float offset = curY - orgY;
            float maxDuration = MAX_ANIMATION_DURATION;
            float contHeight = containerHeight;
            switch (state) {
                case 0:
                    // Example with h = 1000 in state 0: an offset of 600 gives (1000 - 600) * 600
                    // / 500 = 480 ms to the bottom, while an offset of 300 gives (500 - 300) * 600
                    // / 500 = 240 ms to the middle.
                    if (offset > containerHeight >> 1) {
                        duration = (contHeight - offset) * maxDuration / (containerHeight >> 1);
                        move2Bottom((int) duration);
                    } else if (offset > MIN_MOVE_VALUE) {
                        duration = ((containerHeight >> 1) - offset) * maxDuration / (containerHeight >> 1);
                        move2Center((int) duration, false);
                    } else {
                        move2Top(FAST_ANIMATION_DURATION, true);
                    }
                    break;
                case 1:
                    // Drags of MIN_MOVE_VALUE or less return to the middle with the short,
                    // bounce-free animation.
                    if (offset > 0) {
                        if (offset > MIN_MOVE_VALUE) {
                            duration = ((containerHeight >> 1) - offset) * maxDuration / (containerHeight >> 1);
                            move2Bottom((int) duration);
                        } else {
                            move2Center(FAST_ANIMATION_DURATION, true);
                        }
                    } else {
                        if (offset < -MIN_MOVE_VALUE) {
                            temp = -offset;
                            duration = ((containerHeight >> 1) - temp) * maxDuration / (containerHeight >> 1);
                            move2Top((int) duration, true);
                        } else {
                            move2Center(FAST_ANIMATION_DURATION, false);
                        }
                    }
                    break;
                case 2:
                    // Dragging up from collapsed by more than half the container minus the bar
                    // goes straight to full screen; for example, 800 px up with h = 1000 gives
                    // (1000 - 800) * 600 / 500 = 240 ms.
                    if (offset < -(containerHeight / 2 - DRAG_BAR_VALUE)) {
                        temp = -offset;
                        duration = (contHeight - temp) * maxDuration / (containerHeight >> 1);
                        move2Top((int) duration, true);
                    } else if (offset < -MIN_MOVE_VALUE) {
                        temp = -offset;
                        duration = ((containerHeight >> 1) - temp) * maxDuration / (containerHeight >> 1);
                        move2Center((int) duration, true);
                    } else {
                        move2Bottom(FAST_ANIMATION_DURATION);
                    }
                    break;
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            isAniating = true;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                requestLayout();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            isAniating = false;
        }

        /**
         * Moves the panel to its final bounds and zeroes translationY in the same step, so the
         * visible position does not jump while the offset becomes a real layout position.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            isAniating = false;
            // 上面的UI已经回弹过了
            int bottom = containerHeight;
            switch (state) {
                case 0:
                    routeSummary.layout(0, 0, routeSummary.getWidth(), bottom);
                    ViewHelper.setTranslationY(routeSummary, 0);
                    adjustRouteView(0, scrollView.getTop(), scrollView.getWidth(), bottom - routeSummary.getTop());
                    break;
                case 1:
                    routeSummary.layout(0, containerHeight / 2, routeSummary.getWidth(), bottom);
                    ViewHelper.setTranslationY(routeSummary, 0);
                    adjustRouteView(0, scrollView.getTop(), scrollView.getWidth(), bottom - containerHeight / 2);
                    break;
                case 2:
                    routeSummary.layout(0, bottom - DRAG_BAR_VALUE - BUTTOM_LIST_HEIGHT, routeSummary.getWidth(), bottom);
                    ViewHelper.setTranslationY(routeSummary, 0);
                    // With BUTTOM_LIST_HEIGHT at zero, the container spans DRAG_BAR_VALUE to
                    // DRAG_BAR_VALUE and so has no height.
                    adjustRouteView(0, DRAG_BAR_VALUE, scrollView.getWidth(), DRAG_BAR_VALUE + BUTTOM_LIST_HEIGHT);
                    break;
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                requestLayout();
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Panel bounds are saved before super.onLayout, which would otherwise put the panel back to
     * its layout-file position, and they are reapplied afterwards.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int t = routeSummary.getTop();
        int b = routeSummary.getBottom();
        int l = routeSummary.getLeft();
        int r = routeSummary.getRight();
        super.onLayout(changed, left, top, right, bottom);
        // Skipped while the panel still has zero height, which is the case before its first
        // layout.
        if (t != b) {
            routeSummary.layout(l, t, r, b);
            adjustRouteView(l, DRAG_BAR_VALUE, r, b - t);
        }
    }

    /**
     * The switch bar takes the top SWITCH_BAR_VALUE pixels and the step list starts below it; b is
     * the container's bottom, and the list's bottom is b minus SWITCH_BAR_VALUE.
     */
    private void adjustRouteView(int l, int t, int r, int b) {
        scrollView.layout(l, t, r, b);
        routeStep.layout(l, SWITCH_BAR_VALUE, r, b - SWITCH_BAR_VALUE);
        routeSwitch.layout(l, 0, r, SWITCH_BAR_VALUE);
    }
}
