/*
 * Forwards every ILoadingLayout setter to each loading layout it collected, in the order they were
 * added.
 */
package com.dianping.widget.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ILoadingLayout} that passes every setter on to the header and/or footer it was made
 * for (see {@link PullToRefreshBase#getLoadingLayoutProxy(boolean, boolean)}).
 */
public class LoadingLayoutProxy implements ILoadingLayout {

    /**
     * Holds the header and/or footer, each at most once.
     */
    private final List<LoadingLayout> layouts = new ArrayList<LoadingLayout>();

    LoadingLayoutProxy() {
    }

    void addLayout(LoadingLayout layout) {
        // Null and duplicate layouts are skipped, so no setter is applied twice to the same
        // layout.
        if (layout != null && !layouts.contains(layout)) {
            layouts.add(layout);
        }
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        for (LoadingLayout layout : layouts) {
            layout.setRefreshingLabel(refreshingLabel);
        }
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        for (LoadingLayout layout : layouts) {
            layout.setPullLabel(pullLabel);
        }
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        for (LoadingLayout layout : layouts) {
            layout.setReleaseLabel(releaseLabel);
        }
    }

    @Override
    public void setTextTypeface(Typeface tf) {
        for (LoadingLayout layout : layouts) {
            layout.setTextTypeface(tf);
        }
    }

    @Override
    public void setLoadingDrawable(Drawable drawable) {
        for (LoadingLayout layout : layouts) {
            // Each layout gets its own copy, since one drawable cannot sit in two views.
            Drawable d = drawable;
            // A copy is made only when there is more than one layout and the drawable has a
            // constant state; otherwise every layout gets the same instance.
            if (drawable != null && layouts.size() > 1 && drawable.getConstantState() != null) {
                d = drawable.getConstantState().newDrawable();
            }
            layout.setLoadingDrawable(d);
        }
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        for (LoadingLayout layout : layouts) {
            layout.setLastUpdatedLabel(label);
        }
    }

    @Override
    public void setBackgroundColor(int flexibleColor) {
        for (LoadingLayout layout : layouts) {
            // Reaches View's own setBackgroundColor, which colours the whole layout.
            layout.setBackgroundColor(flexibleColor);
        }
    }

    @Override
    public void setLoadingLayoutBackground(Drawable drawable) {
        for (LoadingLayout layout : layouts) {
            Drawable d = drawable;
            // The same copying rule as for the loading drawable applies here.
            if (drawable != null && layouts.size() > 1 && drawable.getConstantState() != null) {
                d = drawable.getConstantState().newDrawable();
            }
            layout.setLoadingLayoutBackground(d);
        }
    }
}
