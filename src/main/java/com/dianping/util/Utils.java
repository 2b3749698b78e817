package com.dianping.util;

import android.content.Context;

/**
 * Small helpers shared by the screens.
 */
public class Utils {

    /**
     * Prepares a web page's URL before the web screen fills its own placeholders (key=* / key=!);
     * this build has no others to fill, so the URL comes back as it is.
     */
    public static String processParam(Context context, String url) {
        return url;
    }
}
