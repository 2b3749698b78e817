package com.dianping.util;

import android.view.View;

/**
 * Shows and hides views.
 */
public class ViewUtil {

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the view: gone (it leaves its place to the others) or only invisible (it keeps it).
     */
    public static void hideView(View view, boolean gone) {
        view.setVisibility(gone ? View.GONE : View.INVISIBLE);
    }
}
