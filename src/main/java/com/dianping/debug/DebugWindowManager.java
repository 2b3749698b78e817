package com.dianping.debug;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.util.Log;

/**
 * Adds and removes the floating debug windows: the small window (debug_window_small, the heap
 * use in percent) and the GA window (DebugWindowGAView, the last statistics events). A window
 * that the system refuses (no overlay permission) is not shown. Main thread only.
 */
public class DebugWindowManager {

    private static final String TAG = "debug";

    /**
     * The GA window while it is shown, else null.
     */
    public static DebugWindowGAView gaWindow;

    private static View smallWindow;

    private DebugWindowManager() {
    }

    public static boolean isGAWindowShown() {
        return gaWindow != null;
    }

    public static boolean isSmallWindowShown() {
        return smallWindow != null;
    }

    public static void createSmallWindow(Context context) {
        if (smallWindow != null) {
            return;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.debug_window_small, null);
        WindowManager.LayoutParams params = params(Gravity.TOP | Gravity.RIGHT);
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (add(context, view, params)) {
            smallWindow = view;
        }
    }

    /**
     * Shows this text in the small window, if it is shown.
     */
    public static void updateSmallWindow(CharSequence percent) {
        if (smallWindow != null) {
            ((TextView) smallWindow.findViewById(R.id.percent)).setText(percent);
        }
    }

    public static void createGAWindow(Context context) {
        if (gaWindow != null) {
            return;
        }
        DebugWindowGAView view = new DebugWindowGAView(context);
        WindowManager.LayoutParams params = params(Gravity.BOTTOM | Gravity.LEFT);
        // the view switches its own flags between touchable and not; it needs its params first
        view.setParams(params);
        if (add(context, view, params)) {
            gaWindow = view;
            gaWindow.showGA();
        }
    }

    /**
     * Removes both windows.
     */
    public static void removeAll(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (smallWindow != null) {
            wm.removeView(smallWindow);
            smallWindow = null;
        }
        if (gaWindow != null) {
            wm.removeView(gaWindow);
            gaWindow = null;
        }
    }

    @SuppressWarnings("deprecation")
    private static WindowManager.LayoutParams params(int gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = gravity;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return params;
    }

    private static boolean add(Context context, View view, WindowManager.LayoutParams params) {
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "debug window not shown (overlay permission?)", e);
            return false;
        }
    }
}
