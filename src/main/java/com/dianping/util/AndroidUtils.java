package com.dianping.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class AndroidUtils {

    /**
     * The soft keyboard of the window that holds the focused view; focused may be null (no view
     * has the focus), and then hide() does nothing.
     */
    public static SoftKeyboardController getSoftKeyboardController(View focused) {
        return new SoftKeyboardController(focused);
    }

    public static class SoftKeyboardController {
        private final View view;

        SoftKeyboardController(View view) {
            this.view = view;
        }

        public void hide() {
            if (view == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
