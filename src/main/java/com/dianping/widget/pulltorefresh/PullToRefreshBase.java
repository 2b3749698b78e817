package com.dianping.widget.pulltorefresh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Vertical layout that wraps a scrollable view (see {@link #getRefreshableView()}) between a
 * header and a footer {@link LoadingLayout}, both hidden by negative padding. When the view is at
 * its top (or bottom) a further drag pulls the header (footer) in; released past the threshold it
 * stays in the refreshing state and the {@link OnRefreshListener2} is called, until
 * {@link #onRefreshComplete()} slides it out again. Which ends may be pulled is the {@link Mode}.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Drag distance per pixel of pull. */
    private static final float FRICTION = 2.0f;

    private static final int SMOOTH_SCROLL_DURATION_MS = 200;

    /**
     * Which ends may be pulled. As the direction of a pull event: the end being pulled.
     */
    public enum Mode {
        /** No pulling. */
        DISABLED,
        /** Pull the header in from the top. */
        PULL_FROM_START,
        /** Pull the footer in from the bottom. */
        PULL_FROM_END,
        /** Both ends. */
        BOTH;

        boolean permitsPullToRefresh() {
            return this != DISABLED;
        }

        boolean showHeaderLoadingLayout() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean showFooterLoadingLayout() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /**
     * Pull state, reported to the {@link OnPullEventListener} on every change.
     */
    public enum State {
        /** Idle, loading layouts hidden. */
        RESET,
        /** Being pulled, not yet past the threshold. */
        PULL_TO_REFRESH,
        /** Pulled past the threshold: releasing refreshes. */
        RELEASE_TO_REFRESH,
        /** Refreshing after a pull. */
        REFRESHING,
        /** Refreshing after {@link PullToRefreshBase#setRefreshing()}. */
        MANUAL_REFRESHING
    }

    /**
     * Told when a refresh starts: from the header (pull down) or from the footer (pull up).
     */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Told on every state change, with the end being pulled.
     */
    public interface OnPullEventListener<V extends View> {
        void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
    }

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Refresh threshold and height of the visible part of a loading layout, in pixels. */
    private final int threshold;
    private final int touchSlop;

    private Mode mode = Mode.PULL_FROM_START;
    private Mode currentMode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    private boolean overScrollEnabled = true;
    private boolean beingDragged;
    private float initialY;
    private float lastY;
    private float lastX;
    private ValueAnimator scrollAnimator;

    private OnRefreshListener2<T> onRefreshListener;
    private OnPullEventListener<T> onPullEventListener;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = LoadingLayout.dip(context, 60);

        refreshableView = createRefreshableView(context, attrs);
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.addView(refreshableView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        super.addView(wrapper, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        headerLayout = new LoadingLayout(context, threshold, true);
        footerLayout = new LoadingLayout(context, threshold, false);
        updateUIForMode();
    }

    /**
     * Makes the wrapped view; attrs are those of this layout.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * @return true when the wrapped view shows its first content at the top
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * @return true when the wrapped view shows its last content at the bottom
     */
    protected abstract boolean isReadyForPullEnd();

    /**
     * @return the wrapped view
     */
    public T getRefreshableView() {
        return refreshableView;
    }

    /**
     * Children given to this layout (from XML) go into the wrapped view, which must then be a
     * ViewGroup that takes children (a ScrollView does, a ListView does not).
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        T view = getRefreshableView();
        if (!(view instanceof ViewGroup)) {
            throw new UnsupportedOperationException("Refreshable view takes no children");
        }
        ((ViewGroup) view).addView(child, index, params);
    }

    /**
     * Sets which ends may be pulled, adding or removing the header and footer.
     */
    public void setMode(Mode mode) {
        if (mode != null && mode != this.mode) {
            this.mode = mode;
            updateUIForMode();
        }
    }

    /**
     * @return an {@link ILoadingLayout} (a {@link LoadingLayoutProxy}) whose setters reach the
     * header (includeStart) and/or the footer (includeEnd)
     */
    public ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        LoadingLayoutProxy proxy = new LoadingLayoutProxy();
        if (includeStart) {
            proxy.addLayout(headerLayout);
        }
        if (includeEnd) {
            proxy.addLayout(footerLayout);
        }
        return proxy;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener = listener;
    }

    public void setOnPullEventListener(OnPullEventListener<T> listener) {
        onPullEventListener = listener;
    }

    /**
     * Keeps the flag for callers; a fling past the end never pulls a loading layout in here, so
     * only drags do.
     */
    public void setPullToRefreshOverScrollEnabled(boolean enabled) {
        overScrollEnabled = enabled;
    }

    /**
     * @return true while refreshing (after a pull or {@link #setRefreshing()})
     */
    public boolean isRefreshing() {
        return state == State.REFRESHING || state == State.MANUAL_REFRESHING;
    }

    /**
     * Shows the header (the footer in PULL_FROM_END mode) refreshing and calls the refresh
     * listener, posted to the main thread. Nothing happens while already refreshing.
     */
    public void setRefreshing() {
        if (!isRefreshing()) {
            currentMode = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
            setState(State.MANUAL_REFRESHING);
        }
    }

    /**
     * Ends a refresh: the loading layouts reset and slide out.
     */
    public void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    private void updateUIForMode() {
        if (headerLayout.getParent() == this) {
            removeView(headerLayout);
        }
        if (footerLayout.getParent() == this) {
            removeView(footerLayout);
        }
        // Each loading layout is twice the threshold tall, which is also the longest pull.
        if (mode.showHeaderLoadingLayout()) {
            super.addView(headerLayout, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2 * threshold));
        }
        if (mode.showFooterLoadingLayout()) {
            super.addView(footerLayout, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2 * threshold));
        }
        setPadding(0, mode.showHeaderLoadingLayout() ? -2 * threshold : 0, 0,
                mode.showFooterLoadingLayout() ? -2 * threshold : 0);
        if (!isRefreshing()) {
            currentMode = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
            cancelScroll();
            scrollTo(0, 0);
        }
    }

    private LoadingLayout currentLayout() {
        return currentMode == Mode.PULL_FROM_END ? footerLayout : headerLayout;
    }

    private boolean currentLayoutShown() {
        return currentMode == Mode.PULL_FROM_END ? mode.showFooterLoadingLayout() : mode.showHeaderLoadingLayout();
    }

    private void setState(State newState) {
        state = newState;
        switch (newState) {
            case RESET:
                beingDragged = false;
                headerLayout.reset();
                footerLayout.reset();
                smoothScrollTo(0);
                break;
            case PULL_TO_REFRESH:
                currentLayout().pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                currentLayout().releaseToRefresh();
                break;
            case REFRESHING:
            case MANUAL_REFRESHING:
                headerLayout.refreshing();
                footerLayout.refreshing();
                if (currentLayoutShown()) {
                    smoothScrollTo(currentMode == Mode.PULL_FROM_END ? threshold : -threshold);
                }
                // The listener runs after the caller's current work, as a pull release or a
                // setRefreshing() inside a response handler would otherwise re-enter it.
                final Mode refreshMode = currentMode;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callRefreshListener(refreshMode);
                    }
                });
                break;
            default:
                break;
        }
        if (onPullEventListener != null) {
            onPullEventListener.onPullEvent(this, state, currentMode);
        }
    }

    private void callRefreshListener(Mode refreshMode) {
        if (onRefreshListener != null) {
            if (refreshMode == Mode.PULL_FROM_END) {
                onRefreshListener.onPullUpToRefresh(this);
            } else {
                onRefreshListener.onPullDownToRefresh(this);
            }
        }
    }

    private void cancelScroll() {
        ValueAnimator old = scrollAnimator;
        scrollAnimator = null;
        if (old != null) {
            old.cancel();
        }
    }

    private void smoothScrollTo(int target) {
        cancelScroll();
        int from = getScrollY();
        if (from == target) {
            return;
        }
        final ValueAnimator anim = ValueAnimator.ofInt(from, target);
        anim.setDuration(SMOOTH_SCROLL_DURATION_MS);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (scrollAnimator == anim) {
                    scrollTo(0, (Integer) animation.getAnimatedValue());
                }
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (scrollAnimator == anim) {
                    scrollAnimator = null;
                }
            }
        });
        scrollAnimator = anim;
        anim.start();
    }

    /**
     * Starts a drag when the move goes mostly vertically past the touch slop towards a pullable
     * end that the wrapped view has reached.
     */
    private boolean startDragIfPulling(MotionEvent event) {
        if (isRefreshing()) {
            return false;
        }
        float y = event.getY();
        float x = event.getX();
        float dy = y - lastY;
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(x - lastX)) {
            return false;
        }
        if (dy > 0 && mode.showHeaderLoadingLayout() && isReadyForPullStart()) {
            currentMode = Mode.PULL_FROM_START;
        } else if (dy < 0 && mode.showFooterLoadingLayout() && isReadyForPullEnd()) {
            currentMode = Mode.PULL_FROM_END;
        } else {
            return false;
        }
        cancelScroll();
        initialY = lastY = y;
        lastX = x;
        beingDragged = true;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mode.permitsPullToRefresh()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                lastX = event.getX();
                beingDragged = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return beingDragged || startDragIfPulling(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                return false;
            default:
                return beingDragged;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mode.permitsPullToRefresh()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && !startDragIfPulling(event)) {
                    return true;
                }
                lastY = event.getY();
                pullEvent();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!beingDragged) {
                    return false;
                }
                beingDragged = false;
                if (state == State.RELEASE_TO_REFRESH && onRefreshListener != null) {
                    setState(State.REFRESHING);
                } else if (isRefreshing()) {
                    smoothScrollTo(0);
                } else {
                    setState(State.RESET);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Scrolls by the drag (halved, at most the loading layout's height) and moves between
     * PULL_TO_REFRESH and RELEASE_TO_REFRESH at the threshold.
     */
    private void pullEvent() {
        float pulled = currentMode == Mode.PULL_FROM_END ? Math.max(initialY - lastY, 0)
                : Math.max(lastY - initialY, 0);
        int distance = Math.min(Math.round(pulled / FRICTION), 2 * threshold);
        scrollTo(0, currentMode == Mode.PULL_FROM_END ? distance : -distance);
        if (distance != 0 && !isRefreshing()) {
            currentLayout().onPull(distance / (float) threshold);
            if (state != State.PULL_TO_REFRESH && distance < threshold) {
                setState(State.PULL_TO_REFRESH);
            } else if (state == State.PULL_TO_REFRESH && distance >= threshold) {
                setState(State.RELEASE_TO_REFRESH);
            }
        }
    }
}
