/*
 * Passes every scroll-position change of a ScrollView to one optional listener, with itself as the
 * source view, after the ScrollView's own handling has run.
 */
package com.dianping.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener each time it scrolls.
 */
public class DPScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(View sv, int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener scrollViewListener;

    public DPScrollView(Context context) {
        super(context);
    }

    public DPScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener l) {
        scrollViewListener = l;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The superclass handles the scroll first; with no listener set, the view behaves as a
        // plain ScrollView.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
