package com.dianping.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dianping.am.R;

/**
 * A drop-down filter panel shown right under the filter-bar button that opened it. Subclasses put
 * their views into the panel's content row; a choice is handed to the OnFilterListener. A touch
 * outside the panel cancels it.
 */
public class FilterDialog extends Dialog {

    public interface OnFilterListener {
        void onFilter(FilterDialog dlg, Object selectedItem);
    }

    protected OnFilterListener listener;
    private final LinearLayout content;

    public FilterDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filter_dialog);
        content = (LinearLayout) findViewById(R.id.filter_content);
        setCanceledOnTouchOutside(true);
    }

    public void setOnFilterListener(OnFilterListener l) {
        listener = l;
    }

    /** The row the filter views go into, for inflating them with the right layout params. */
    protected ViewGroup getFilterViewParent() {
        return content;
    }

    /** The main filter view: it takes the width the other views leave. */
    protected void setFilterView(View view) {
        content.removeAllViews();
        content.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /** A view beside the main one, at its own width. */
    protected void addFilterView(View view) {
        content.addView(view);
    }

    /** Shows the panel across the screen, its top at the anchor's bottom edge. */
    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.TOP;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.y = location[1] + anchor.getHeight();
        window.setAttributes(lp);
        show();
    }
}
