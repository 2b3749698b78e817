package com.dianping.debug;

/**
 * Holds the floating GA window while it is shown. Whoever shows the window sets gaWindow (after
 * gaWindow.setParams) and gaWindowShown; DebugWindowGAView.addGA refreshes it while shown.
 */
public class DebugWindowManager {

    public static DebugWindowGAView gaWindow;

    public static boolean gaWindowShown;

    private DebugWindowManager() {
    }

    public static boolean isGAWindowShown() {
        return gaWindow != null && gaWindowShown;
    }
}
