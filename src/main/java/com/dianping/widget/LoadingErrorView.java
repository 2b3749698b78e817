package com.dianping.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dianping.am.R;

/**
 * The error mask over a page that failed to load: it holds the error layout (a message in
 * android:id/text1 and a retry button, btn_retry) and tells its callback when retry is tapped.
 */
public class LoadingErrorView extends FrameLayout {

    /**
     * Told when the user asks to load again.
     */
    public interface LoadRetry {
        void loadRetry(View v);
    }

    public LoadingErrorView(Context context) {
        super(context);
    }

    public LoadingErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the callback on the retry button the mask holds now (on the whole mask if it holds
     * none).
     */
    public void setCallBack(final LoadRetry retry) {
        View button = findViewById(R.id.btn_retry);
        (button != null ? button : this).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                retry.loadRetry(v);
            }
        });
    }
}
