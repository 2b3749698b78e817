/*
 * Builds a two-tab switch in code: two equal-width TextViews share one click handler, and the
 * index in current decides which tab is styled as selected. A tap goes through onClick, which
 * restyles the tabs through select and tells the listener only when the selection really changes.
 * The title setters set text only and leave the selection as it is.
 */
package com.dianping.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;

/**
 * Two tabs side by side (tab1 left, index 0; tab2 right, index 1). The left one starts selected;
 * a tap on the other selects it and tells the listener the new index.
 */
public class ShopListTabView extends LinearLayout implements View.OnClickListener {

    public interface TabChangeListener {
        void onTabChanged(int curIndex);
    }

    private final TextView[] tabs = new TextView[2];
    private int current;
    private TabChangeListener listener;

    public ShopListTabView(Context context) {
        this(context, null);
    }

    public ShopListTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int[] ids = { R.id.tab1, R.id.tab2 };
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = new TextView(context);
            tab.setId(ids[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Converts 12 dp to pixels, rounded to nearest: at density 2.0, 12 * 2 + 0.5 = 24.5,
            // which truncates to 24.
            int pad = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
            tab.setPadding(0, pad, 0, pad);
            tab.setOnClickListener(this);
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            tabs[i] = tab;
        }
        // Selects the left tab without a callback, since no listener can be set yet during
        // construction.
        select(0);
    }

    public void setTabChangeListener(TabChangeListener listener) {
        this.listener = listener;
    }

    public void setLeftTitleText(String text) {
        tabs[0].setText(text);
    }

    public void setRightTitleText(String text) {
        tabs[1].setText(text);
    }

    @Override
    public void onClick(View v) {
        // Only the two tabs carry this listener, so anything but tabs[0] counts as index 1.
        int index = v == tabs[0] ? 0 : 1;
        // A tap on the tab already selected does nothing: no restyle and no callback.
        if (index != current) {
            select(index);
            if (listener != null) {
                listener.onTabChanged(index);
            }
        }
    }

    // The selected tab is white with orange text, the other grey with dark text.
    private void select(int index) {
        current = index;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
            tabs[i].setBackgroundColor(i == index ? 0xFFFFFFFF : 0xFFE0E0E0);
            tabs[i].setTextColor(i == index ? 0xFFFF6633 : 0xFF555555);
        }
    }
}
