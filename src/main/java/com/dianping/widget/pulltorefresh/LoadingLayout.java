package com.dianping.widget.pulltorefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dianping.am.R;

/**
 * Header or footer of a {@link PullToRefreshBase}, built in code. It is twice the refresh
 * threshold tall; its visible part (an image/progress slot and a fixed-height text block) sits at
 * the edge next to the refreshable view. The ids of its parts are the pull_to_refresh_* ids of R,
 * so screens can find and restyle them.
 */
class LoadingLayout extends FrameLayout implements ILoadingLayout {

    private final FrameLayout imageLayout;
    private final ImageView image;
    private final ProgressBar progress;
    private final LinearLayout textLayout;
    private final TextView text;
    private final TextView subText;

    private CharSequence pullLabel;
    private CharSequence releaseLabel;
    private CharSequence refreshingLabel;

    /**
     * @param contentHeight height in pixels of the visible part, which is the refresh threshold
     * @param header true for the header (content at the bottom), false for the footer
     */
    LoadingLayout(Context context, int contentHeight, boolean header) {
        super(context);
        pullLabel = header ? "下拉刷新" : "上拉加载更多";
        releaseLabel = header ? "松开刷新" : "松开加载";
        refreshingLabel = header ? "正在刷新…" : "正在加载…";

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, contentHeight,
                header ? Gravity.BOTTOM : Gravity.TOP));

        int iconSize = dip(context, 28);
        imageLayout = new FrameLayout(context);
        imageLayout.setId(R.id.pull_to_refresh_image_layout);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        imageParams.rightMargin = dip(context, 8);
        content.addView(imageLayout, imageParams);

        image = new ImageView(context);
        image.setId(R.id.pull_to_refresh_image);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageLayout.addView(image, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));

        progress = new ProgressBar(context);
        progress.setId(R.id.pull_to_refresh_progress);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        imageLayout.addView(progress, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // The text block has a fixed height: screens read it from its layout params.
        textLayout = new LinearLayout(context);
        textLayout.setId(R.id.pull_to_refresh_text_layout);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER);
        content.addView(textLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, contentHeight));

        text = new TextView(context);
        text.setId(R.id.pull_to_refresh_text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setSingleLine(true);
        textLayout.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        subText = new TextView(context);
        subText.setId(R.id.pull_to_refresh_sub_text);
        subText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subText.setSingleLine(true);
        subText.setVisibility(View.GONE);
        textLayout.addView(subText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        reset();
    }

    static int dip(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Idle look: the pull label and the image, no progress.
     */
    void reset() {
        text.setText(pullLabel);
        image.setRotation(0);
        image.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    /**
     * Pulled, but not yet past the threshold.
     */
    void pullToRefresh() {
        text.setText(pullLabel);
    }

    /**
     * Pulled past the threshold: releasing now refreshes.
     */
    void releaseToRefresh() {
        text.setText(releaseLabel);
    }

    /**
     * Refresh running: the refreshing label and the progress wheel in place of the image.
     */
    void refreshing() {
        text.setText(refreshingLabel);
        image.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the image with the pull; 1 is the threshold.
     */
    void onPull(float scale) {
        image.setRotation(Math.min(scale, 1f) * 180f);
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        this.refreshingLabel = refreshingLabel;
        if (progress.getVisibility() == View.VISIBLE) {
            text.setText(refreshingLabel);
        }
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        this.pullLabel = pullLabel;
        if (progress.getVisibility() != View.VISIBLE) {
            text.setText(pullLabel);
        }
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        this.releaseLabel = releaseLabel;
    }

    @Override
    public void setTextTypeface(Typeface tf) {
        text.setTypeface(tf);
        subText.setTypeface(tf);
    }

    @Override
    public void setLoadingDrawable(Drawable drawable) {
        image.setImageDrawable(drawable);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        subText.setText(label);
        subText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setLoadingLayoutBackground(Drawable drawable) {
        setBackground(drawable);
    }

    // setBackgroundColor(int) of ILoadingLayout is View's own: it colours the whole layout.
}
