package com.dianping.widget;

/**
 * Hook told by a {@link NetworkImageView} each time a real image (a loaded bitmap, never a
 * placeholder) is set on it.
 */
public interface NetImageHandler {

    /**
     * Called when the view receives its loaded bitmap, just before the bitmap is shown.
     */
    void onFinish();
}
