package com.dianping.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;

/**
 * The bar above a NovaActivity's content: a left (back) button, a title with an optional
 * subtitle, and right items added by tag. Built by build(activity, style) and placed by
 * NovaActivity.setContentView. Views come from layout title_bar: ImageButton left_title_button,
 * TextView title_bar_title, TextView title_bar_subtitle, ViewGroup title_bar_right_view_container.
 */
public class TitleBar {

    /**
     * The standard bar.
     */
    public static final int STYLE_STANDARD = 1;
    /**
     * No bar: the content layout brings its own title views (the web screens).
     */
    public static final int STYLE_NONE = 2;
    /**
     * The bar of the map screens; the same views as STYLE_STANDARD (those screens also turn the
     * shadow off).
     */
    public static final int STYLE_MAP = 100;

    private final Activity activity;
    private final View view;
    private final ImageButton leftButton;
    private final TextView titleView;
    private final TextView subtitleView;
    private final ViewGroup rightContainer;

    private TitleBar(Activity activity, int style) {
        this.activity = activity;
        if (style == STYLE_NONE) {
            view = null;
            leftButton = null;
            titleView = null;
            subtitleView = null;
            rightContainer = null;
            return;
        }
        view = LayoutInflater.from(activity).inflate(R.layout.title_bar, null, false);
        leftButton = (ImageButton) view.findViewById(R.id.left_title_button);
        titleView = (TextView) view.findViewById(R.id.title_bar_title);
        subtitleView = (TextView) view.findViewById(R.id.title_bar_subtitle);
        ViewGroup right = (ViewGroup) view.findViewById(R.id.title_bar_right_view_container);
        if (right != null && !(right instanceof LinearLayout)) {
            // Items stand in a row, so a container of another kind gets a row inside it.
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            right.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            right = row;
        }
        rightContainer = right;
        if (subtitleView != null) {
            subtitleView.setVisibility(View.GONE);
        }
        // By default the left button acts as Back.
        setLeftView(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TitleBar.this.activity.onBackPressed();
            }
        });
    }

    /**
     * A bar of the given style for the activity: STYLE_NONE gives a bar without views (every
     * setter does nothing); any other style gives the standard bar.
     */
    public static TitleBar build(Activity activity, int style) {
        return new TitleBar(activity, style);
    }

    /**
     * The bar's root view, or null for STYLE_NONE.
     */
    public View getView() {
        return view;
    }

    /**
     * The left button, or null for STYLE_NONE.
     */
    public ImageButton getLeftButton() {
        return leftButton;
    }

    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows the subtitle line, or hides it for an empty text.
     */
    public void setSubtitle(CharSequence subtitle) {
        if (subtitleView != null) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sets what the left button does; null hides the button.
     */
    public void setLeftView(View.OnClickListener listener) {
        if (leftButton != null) {
            leftButton.setOnClickListener(listener);
            leftButton.setVisibility(listener == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Adds (or replaces, by tag) an icon item at the right end. Returns the ImageView made, or
     * null for STYLE_NONE.
     */
    public View addRightViewItem(String tag, int iconResId, View.OnClickListener listener) {
        if (rightContainer == null) {
            return null;
        }
        ImageButton item = new ImageButton(activity);
        item.setImageResource(iconResId);
        item.setBackgroundColor(0);
        item.setScaleType(ImageView.ScaleType.CENTER);
        int pad = (int) (8 * activity.getResources().getDisplayMetrics().density + 0.5f);
        item.setPadding(pad, 0, pad, 0);
        item.setContentDescription(tag);
        addRightViewItem(item, tag, listener);
        return item;
    }

    /**
     * Adds (or replaces, by tag) a given view at the right end.
     */
    public void addRightViewItem(View item, String tag, View.OnClickListener listener) {
        if (rightContainer == null) {
            return;
        }
        removeRightViewItem(tag);
        item.setTag(tag);
        // the screens' click handlers read the item's tag under this key
        item.setTag(Integer.MAX_VALUE, tag);
        if (listener != null) {
            item.setOnClickListener(listener);
        }
        rightContainer.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The right item with this tag, or null.
     */
    private View findRightViewItemByTag(String tag) {
        return rightContainer == null || tag == null ? null : rightContainer.findViewWithTag(tag);
    }

    private void removeRightViewItem(String tag) {
        View old = findRightViewItemByTag(tag);
        if (old != null) {
            rightContainer.removeView(old);
        }
    }

    public void show() {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public boolean isShown() {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
