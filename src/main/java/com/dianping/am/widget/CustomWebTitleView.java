/*
 * Extends the title bar with a progress bar and a percentage label, looked up after the parent's
 * views are resolved. showProgress and hideProgress toggle them, and the null checks let a layout
 * omit either one.
 */
package com.dianping.am.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dianping.am.R;

public class CustomWebTitleView extends CustomTitleView {

    protected ProgressBar mProgressView;
    protected TextView mProgressText;

    public CustomWebTitleView(Context context) {
        this(context, null);
    }

    public CustomWebTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mProgressView = (ProgressBar) findViewById(R.id.progress);
        mProgressText = (TextView) findViewById(R.id.progress_text);
    }

    /**
     * A negative value keeps the bar visible but hides and clears the label; otherwise, e.g. 42,
     * the label reads "42%". Only the label shows the number.
     */
    public void showProgress(int progress) {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
        }
        if (mProgressText != null) {
            mProgressText.setVisibility(progress < 0 ? View.GONE : View.VISIBLE);
            mProgressText.setText(progress < 0 ? null : progress + "%");
        }
    }

    public void hideProgress() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
        if (mProgressText != null) {
            mProgressText.setVisibility(View.GONE);
        }
    }
}
