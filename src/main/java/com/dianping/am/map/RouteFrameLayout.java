/*
 * Hosts a route panel that the user drags vertically over the container and that comes to rest in
 * one of three positions held in state: 0 with its top at the container top, 1 with its top at
 * half the height, and 2 with only the drag bar left showing at the bottom. onFinishInflate finds
 * the child views and converts dp sizes to pixels. onSizeChanged places the panel for the current
 * state and attaches a LayoutClickListener. That listener moves the panel with the finger, then on
 * release picks a target state and animates translationY toward it. When the animation ends, the
 * panel is laid out at the target and its translation reset, and onLayout keeps that position
 * across later layout passes.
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

public class RouteFrameLayout extends FrameLayout {

    /**
     * state: from top to bottom(Default to 0);
     */
    int state;
    /**
     * the flag of which animator is animating.
     */
    boolean isAniating;
    /**
     * Built anew on each size change with the new width and height, so its drag limits always
     * match the current container size.
     */
    private LayoutClickListener layoutClickListener;

    public RouteFrameLayout(Context context) {
        super(context);
        this.mContext = context;
    }

    public RouteFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public RouteFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    /**
     * the minimum of moving value to take effect(in pixels)
     */
    int MIN_MOVE_VALUE;
    /**
     * 点在此区域则自动拖动
     */
    int DRAG_BAR_VALUE;
    /**
     * 点在此区域则自动上下切换出行路线与路线详解
     */
    int SWITCH_BAR_VALUE;
    /**
     * overshoot distance of the bounce animation (in pixels)
     */
    int ANIMATION_BOUND_VALUE;
    int MAX_SHOW_HEIGHT;
    /**
     * 状态栏区域
     */
    private LinearLayout routeSummary;

    /**
     * 切换图标
     */
    private ImageView arrowView;
    /**
     * 整体
     */
    private LinearLayout scrollView;

    /**
     * route step区域
     */
    private ListView routeStep;

    /**
     * 切换按钮
     */
    private View routeSwitch;

    /**
     * 最大的底部留白提示
     */
    int BUTTOM_LIST_HEIGHT;

    /**
     * Kept from the constructor; move2Center and move2Bottom cast it to NovaActivity to record an
     * event, so this view must be created with such an activity as its context or those casts
     * throw ClassCastException.
     */
    private Context mContext;

    /**
     * Looks up the panel and its inner views by id, so the inflated layout must contain all five
     * ids, then converts the dp thresholds to pixels for the screen density; BUTTOM_LIST_HEIGHT
     * comes out as 0.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        routeSummary = (LinearLayout) this.findViewById(R.id.route_cont);
        this.arrowView = (ImageView) findViewById(R.id.arrow);
        this.scrollView = (LinearLayout) this.findViewById(R.id.route_layout);
        this.routeStep = (ListView) this.findViewById(R.id.route_step);
        this.routeSwitch = this.findViewById(R.id.route_switch);

        MIN_MOVE_VALUE = DPUtils.dip2px(getContext(), 20);
        DRAG_BAR_VALUE = DPUtils.dip2px(getContext(), 30);
        SWITCH_BAR_VALUE = DPUtils.dip2px(routeSwitch.getContext(), 30);
        ANIMATION_BOUND_VALUE = DPUtils.dip2px(getContext(), 15);
        BUTTOM_LIST_HEIGHT = DPUtils.dip2px(getContext(), 0);

        MAX_SHOW_HEIGHT = 500;

    }

    /**
     * doAnimateMove maps a travel of half the container height to this duration and scales it down
     * as the finger covers more of the way.
     */
    int MAX_ANIMATION_DURATION = 600;// in millis 600
    /**
     * Used to snap back to the current state after a drag too short to change it; any duration
     * under 200 ms animates without the bounce.
     */
    int FAST_ANIMATION_DURATION = 100;//in millis 100

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        layoutClickListener = new LayoutClickListener(w, h);

        routeSummary.setOnTouchListener(layoutClickListener);

        // Places the panel from state, so a state set through updateFramLayout shows up here.
        // Example with h = 1000 and DRAG_BAR_VALUE = 90: state 1 puts the top at 500, state 2 at
        // 910.
        if (state == 0) {
            routeSummary.layout(0, 0, w, h);
            arrowView.setImageResource(R.drawable.map_pull_down);
        } else if (state == 1) {
            routeSummary.layout(0, (h) / 2, w, h);
            arrowView.setImageResource(R.drawable.map_pull_down);
        } else {
            routeSummary.layout(0, (h - DRAG_BAR_VALUE - BUTTOM_LIST_HEIGHT), w, h);
            arrowView.setImageResource(R.drawable.map_pull_up);
        }
    }

    /**
     * Only records the state and lays nothing out, so the panel moves on the next size change,
     * while tap and release logic use the new state from the next gesture on.
     */
    public void updateFramLayout(int state) {
        this.state = state;

    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int tempContentTop = routeSummary.getTop();

        int tempContentBottom = routeSummary.getBottom();

        int tempLeft = routeSummary.getLeft();

        int tempRight = routeSummary.getRight();

        // The panel's bounds were read before this call, which places children by FrameLayout
        // rules and would drop the position set by dragging or by onAnimationEnd. A zero-height
        // panel, as before its first layout, is left where the FrameLayout puts it.
        super.onLayout(changed, left, top, right, bottom);

        // keep the dragged position instead of the one the FrameLayout assigns
        if (tempContentTop != tempContentBottom) {
            routeSummary.layout(tempLeft, tempContentTop, tempRight, tempContentBottom);
            // Lays out the inner views to the panel's current height, starting DRAG_BAR_VALUE
            // below its top.
            adjustRouteView(tempLeft, DRAG_BAR_VALUE, tempRight, tempContentBottom - tempContentTop);
        }
    }

    /**
     * scrollView takes the given bounds; below it the height is split so routeSwitch fills 0 to
     * SWITCH_BAR_VALUE and routeStep runs from SWITCH_BAR_VALUE to bottom minus SWITCH_BAR_VALUE.
     * Example with bottom 500 and SWITCH_BAR_VALUE 90: routeSwitch 0 to 90, routeStep 90 to 410.
     */
    private void adjustRouteView(int left, int top, int right, int bottom) {
        scrollView.layout(left, top, right, bottom);
        routeStep.layout(left, SWITCH_BAR_VALUE, right, bottom - SWITCH_BAR_VALUE);
        routeSwitch.layout(left, 0, right, SWITCH_BAR_VALUE);
    }

    /**
     * Drives dragging and snapping; it listens both to touches on the panel and to every animator
     * it starts, so its animation callbacks run for each move2 call.
     */
    class LayoutClickListener implements OnTouchListener, Animator.AnimatorListener {
        //cur X, Y position
        int lastX, lastY, orgY;
        /**
         * containerHeight is the bottom that every drag and every finished animation lays the
         * panel down to.
         */
        int containerHeight, containerWidth;
        //for tap event flag
        long pressTimeMillis;
        //press event flag
        boolean isPressing;
        //moved flag
        boolean isMoved;// 用来区分press事件是移动响应还是点击响应

        public LayoutClickListener(int width, int height) {
            super();

            containerWidth = width;
            containerHeight = height;
        }

        /**
         * Returns true for the press and for moves while pressing, so the later events of the
         * gesture keep arriving here.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean resultVal = true;

            // While an animation runs every event is consumed and ignored, so a drag cannot begin
            // mid-animation.
            if (isAniating) {
                return resultVal;
            }
            int action = event.getAction();
            switch (action) {
                // Raw screen coordinates are used so positions do not shift as the panel moves
                // under the finger; orgY keeps the press point for the total-distance check on
                // release.
                case MotionEvent.ACTION_DOWN:
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    orgY = lastY;
                    isPressing = true;
                    isMoved = false; //reset move flag
                    pressTimeMillis = System.currentTimeMillis();
                    // Stretches the panel to a full containerHeight below its current top, so its
                    // bottom never sits above the container bottom.
                    v.layout(0, v.getTop(), v.getWidth(), v.getTop() + containerHeight);
                    adjustRouteView(0, scrollView.getTop(), scrollView.getWidth(), containerHeight);
                    scrollView.requestLayout();
                    routeStep.requestLayout();
                    routeSwitch.requestLayout();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!isPressing) {
                        resultVal = false;
                        break;
                    }
                    // dy is the step since the last event, not since the press, because lastY is
                    // advanced after each move.
                    int dy = (int) event.getRawY() - lastY;
                    // A step of more than 10 px in either direction marks the gesture as a move.
                    if (Math.abs(dy) > 10) {
                        isMoved = true;
                    }
                    // The new top is clamped between 0 and containerHeight minus DRAG_BAR_VALUE,
                    // so the drag bar stays on screen. Example with containerHeight 1000 and
                    // DRAG_BAR_VALUE 90: a top of 950 becomes 910, and -20 becomes 0.
                    int distance = v.getTop() + dy;
                    int tempTop;
                    int tempBottom = containerHeight;
                    if (distance < 0) {
                        tempTop = 0;
                    } else {
                        tempTop = distance;
                    }

                    if (tempTop > tempBottom - DRAG_BAR_VALUE) {
                        tempTop = tempBottom - DRAG_BAR_VALUE;
                    }

                    // During a drag the panel's bottom is pinned to the container bottom and only
                    // its top moves.
                    v.layout(0, tempTop, v.getWidth(), tempBottom);

                    adjustRouteView(0, DRAG_BAR_VALUE, scrollView.getWidth(), tempBottom - tempTop);
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    // On API 15 and below a layout pass of this view is requested after each move.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        requestLayout();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:

                    // A release within 200 ms with no step over 10 px counts as a tap; the panel
                    // then toggles between middle and bottom, and isPressing stays set.
                    if (System.currentTimeMillis() - pressTimeMillis < 200 && !isMoved) {
                        tapAnimation();
                        break;
                    }

                    // The total travel from press to release, not the last step, decides the
                    // target state.
                    int orgTemp = orgY;

                    int distanTemp = (int) event.getRawY();

                    doAnimateMove(orgTemp, distanTemp);

                    isPressing = false;
                    resultVal = false;
                    break;
                default:
                    resultVal = false;
                    break;
            }

            return resultVal;
        }

        /**
         * Sets state 0 before the animation starts, so a tap or release during it is judged from
         * the target. With isUp true the panel is first stretched to full height from its current
         * top.
         */
        private void move2Top(int duration, boolean isUp) {
            if (isUp) {
                routeSummary.layout(0, routeSummary.getTop(), routeSummary.getWidth(),
                        routeSummary.getTop() + containerHeight);
                adjustRouteView(0, scrollView.getTop(), routeSummary.getWidth(), containerHeight);
                scrollView.requestLayout();
                routeStep.requestLayout();
                routeSwitch.requestLayout();
            }
            // Durations below 100 ms, including negative ones doAnimateMove can compute, are
            // raised to 100.
            if (duration < 100) {
                duration = 100;
                Log.e("", "move2Top(int duration, boolean isUp) pass the wrong duration");
            }

            ObjectAnimator ani;
            state = 0;
            // Short durations move straight to the target; longer ones reach it, fall back by
            // ANIMATION_BOUND_VALUE and return, giving a bounce.
            if (duration == FAST_ANIMATION_DURATION || duration < 200) {
                ani = ObjectAnimator.ofFloat(routeSummary, "translationY", 0, -(routeSummary.getTop()))
                        .setDuration(duration);
            } else {
                ani = ObjectAnimator.ofFloat(routeSummary, "translationY", 0, -(routeSummary.getTop()),
                        -(routeSummary.getTop()) + ANIMATION_BOUND_VALUE, -(routeSummary.getTop()))
                        .setDuration(duration);
            }
            arrowView.setImageResource(R.drawable.map_pull_down);
            ani.addListener(this);
            ani.start();
        }

        /**
         * Animates the panel so its top ends at half the container height, sets state 1 and logs a
         * pull-up event.
         */
        private void move2Center(int duration, boolean isUp) {
            ((NovaActivity) mContext).statisticsEvent("route", "route_pull_up", "", 0);
            if (isUp) {
                routeSummary.layout(0, routeSummary.getTop(), routeSummary.getWidth(),
                        routeSummary.getTop() + containerHeight);
                adjustRouteView(0, scrollView.getTop(), scrollView.getWidth(), containerHeight);
                scrollView.requestLayout();
                routeStep.requestLayout();
                routeSwitch.requestLayout();
            }
            if (duration < 100) {
                duration = 100;
                Log.e("", "move2Top(int duration, boolean isUp) pass the wrong duration");
            }

            ObjectAnimator ani;

            state = 1;
            if (duration == FAST_ANIMATION_DURATION || duration < 200) {
                ani = ObjectAnimator.ofFloat(routeSummary, "translationY", 0,
                        ((containerHeight) / 2 - (routeSummary.getTop()))).setDuration(duration);
            } else {
                int tempVal = (containerHeight / 2) - routeSummary.getTop();
                // The overshoot follows the direction of travel. Example with containerHeight
                // 1000, top 910 and a bound of 45: tempVal is -410 and the keyframes are 0, -455,
                // -365, -410.
                if (tempVal > 0) {
                    ani = ObjectAnimator
                            .ofFloat(routeSummary, "translationY", 0, tempVal + ANIMATION_BOUND_VALUE,
                                    tempVal - ANIMATION_BOUND_VALUE, tempVal)
                            .setDuration(duration);
                } else {
                    ani = ObjectAnimator
                            .ofFloat(routeSummary, "translationY", 0, tempVal - ANIMATION_BOUND_VALUE,
                                    tempVal + ANIMATION_BOUND_VALUE, tempVal)
                            .setDuration(duration);
                }
            }
            arrowView.setImageResource(R.drawable.map_pull_down);
            ani.addListener(this);
            ani.start();
        }

        /**
         * Animates the panel down until only DRAG_BAR_VALUE plus BUTTOM_LIST_HEIGHT show, sets
         * state 2 and logs a pull-down event; unlike the other two moves it does not stretch the
         * panel first.
         */
        private void move2Bottom(int duration) {
            ((NovaActivity) mContext).statisticsEvent("route", "route_pull_down", "", 0);
            if (duration < 100) {
                duration = 100;
                Log.e("", "move2Top(int duration, boolean isUp) pass the wrong duration");
            }
            ObjectAnimator ani;

            state = 2;
            if (duration == FAST_ANIMATION_DURATION || duration < 200) {
                ani = ObjectAnimator
                        .ofFloat(routeSummary, "translationY", 0,
                                (containerHeight - (routeSummary.getTop()) - DRAG_BAR_VALUE
                                        - BUTTOM_LIST_HEIGHT))
                        .setDuration(duration);
            } else {
                // offTemp is the translation from the current top to the collapsed top. Example:
                // containerHeight 1000, top 500 and drag bar 90 give 410, and with a bound of 45
                // the keyframes are 0, 410, 365, 410.
                int offTemp = containerHeight - routeSummary.getTop() - DRAG_BAR_VALUE
                        - BUTTOM_LIST_HEIGHT;
                ani = ObjectAnimator
                        .ofFloat(routeSummary, "translationY", 0, offTemp,
                                offTemp - ANIMATION_BOUND_VALUE, offTemp)
                        .setDuration(duration);
            }

            arrowView.setImageResource(R.drawable.map_pull_up);
            ani.addListener(this);
            ani.start();

        }

        /**
         * A tap in state 0 does nothing; from the middle it collapses and from the bottom it opens
         * to the middle, both with the full duration.
         */
        private void tapAnimation() {
            if (state == 1) {
                move2Bottom(MAX_ANIMATION_DURATION);
            } else if (state == 2) {
                move2Center(MAX_ANIMATION_DURATION, true);
            }

        }

        /**
         * Chooses the target from the current state and the signed travel (positive is downward),
         * and scales the duration by the distance still left over half the container height.
         */
        private void doAnimateMove(int orgY, int distance) {
            float tempDistance = distance - orgY;
            float dura;
            float contaHeight = containerHeight * 1;
            int tempTop;

            switch (state) {
                case 0:

                    // With containerHeight 1000: a 700 px drag down gives (1000-700) x 600 / 500 =
                    // 360 ms to the bottom, 300 px gives (500-300) x 600 / 500 = 240 ms to the
                    // middle, and MIN_MOVE_VALUE or less snaps back to the top in 100 ms.
                    if (tempDistance > (containerHeight >> 1)) {
                        dura = (contaHeight - tempDistance) * MAX_ANIMATION_DURATION / (containerHeight >> 1);
                        tempTop = (int) dura;
                        move2Bottom(tempTop);
                    } else if (tempDistance > MIN_MOVE_VALUE) {
                        dura = ((containerHeight >> 1) - tempDistance) * MAX_ANIMATION_DURATION
                                / (containerHeight >> 1);
                        tempTop = (int) dura;
                        move2Center(tempTop, false);
                    } else {
                        move2Top(FAST_ANIMATION_DURATION, true);
                    }

                    break;
                case 1:
                    // From the middle, a downward drag past MIN_MOVE_VALUE collapses the sheet.
                    // An upward drag past MIN_MOVE_VALUE expands it to the top.
                    if (tempDistance > 0) {
                        // Example with containerHeight 1000: a 100 px drag down gives (500-100) x
                        // 600 / 500 = 480 ms; a drag past 500 px gives a negative value that
                        // move2Bottom raises to 100.
                        if (tempDistance > MIN_MOVE_VALUE) {
                            dura = ((containerHeight >> 1) - tempDistance) * MAX_ANIMATION_DURATION
                                    / (containerHeight >> 1);
                            tempTop = (int) dura;
                            move2Bottom(tempTop);
                        } else {
                            move2Center(FAST_ANIMATION_DURATION, true);
                        }
                    } else {
                        // Upward travel is negated so the same formula applies: a drag of -200
                        // gives (500-200) x 600 / 500 = 360 ms to the top.
                        if (tempDistance < -MIN_MOVE_VALUE) {
                            dura = ((containerHeight >> 1) - (-tempDistance)) * MAX_ANIMATION_DURATION
                                    / (containerHeight >> 1);
                            tempTop = (int) dura;
                            move2Top(tempTop, true);
                        } else {
                            move2Center(FAST_ANIMATION_DURATION, false);
                        }

                    }

                    break;
                case 2:
                    // From the collapsed state, an upward drag past the middle expands the sheet
                    // to the top, and a shorter one past MIN_MOVE_VALUE ends in the middle.
                    if (tempDistance < -(containerHeight / 2 - DRAG_BAR_VALUE)) {
                        // Example with containerHeight 1000 and DRAG_BAR_VALUE 90: a drag up of
                        // 600 passes the -410 threshold and gives (1000-600) x 600 / 500 = 480 ms
                        // to the top.
                        dura = (contaHeight - (-tempDistance)) * MAX_ANIMATION_DURATION
                                / (containerHeight >> 1);
                        tempTop = (int) dura;
                        move2Top(tempTop, true);
                    } else if (tempDistance < -MIN_MOVE_VALUE) {

                        dura = ((containerHeight >> 1) - (-tempDistance)) * MAX_ANIMATION_DURATION
                                / (containerHeight >> 1);
                        tempTop = (int) dura;
                        move2Center(tempTop, true);
                    } else {
                        move2Bottom(FAST_ANIMATION_DURATION);
                    }

                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAnimationCancel(Animator arg0) {
            isAniating = false;
        }

        /**
         * Moves the panel's real layout to where the animation left it and resets translationY to
         * 0 in the same step, so it does not jump and later drags, which read getTop, start from
         * the true position.
         */
        @Override
        public void onAnimationEnd(Animator arg0) {

            isAniating = false;

            int tempBottom = containerHeight;
            switch (state) {
                case 0:

                    routeSummary.layout(0, 0, routeSummary.getWidth(), tempBottom);
                    ViewHelper.setTranslationY(routeSummary, 0);
                    adjustRouteView(0, scrollView.getTop(), scrollView.getWidth(),
                            tempBottom - routeSummary.getTop());
                    break;
                case 1:

                    routeSummary.layout(0, containerHeight / 2, routeSummary.getWidth(), tempBottom);
                    ViewHelper.setTranslationY(routeSummary, 0);
                    adjustRouteView(0, scrollView.getTop(), scrollView.getWidth(),
                            tempBottom - containerHeight / 2);
                    break;
                case 2:
                    routeSummary
                            .layout(0, (tempBottom - DRAG_BAR_VALUE - BUTTOM_LIST_HEIGHT),
                                    routeSummary.getWidth(), tempBottom);
                    ViewHelper.setTranslationY(routeSummary, 0);
                    // With BUTTOM_LIST_HEIGHT at 0, scrollView gets zero height while collapsed.
                    adjustRouteView(0, DRAG_BAR_VALUE, scrollView.getWidth(),
                            DRAG_BAR_VALUE + BUTTOM_LIST_HEIGHT);
                    break;
                default:
                    break;

            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                requestLayout();
            }
        }

        @Override
        public void onAnimationRepeat(Animator arg0) {

        }

        /**
         * Setting isAniating here makes onTouch ignore events from the moment the animator starts
         * until it ends or is cancelled.
         */
        @Override
        public void onAnimationStart(Animator arg0) {
            isAniating = true;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                requestLayout();
            }
        }

    }
}
