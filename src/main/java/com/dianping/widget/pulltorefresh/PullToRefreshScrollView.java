/*
 * Wraps a ScrollView in the pull-to-refresh base, which may pull from the start when the scroll
 * view sits at its top and from the end when it is scrolled to its bottom.
 */
package com.dianping.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Pull-to-refresh {@link ScrollView}. Children given to this layout in XML go into the scroll
 * view.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        return new ScrollView(context, attrs);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ScrollView scroll = getRefreshableView();
        View content = scroll.getChildAt(0);
        // With no child there is nothing to scroll, so the view counts as at its end; with content
        // 1000 px tall in a 400 px view, the end is reached at scrollY 600.
        return content == null
                || scroll.getScrollY() >= content.getHeight() - scroll.getHeight();
    }
}
