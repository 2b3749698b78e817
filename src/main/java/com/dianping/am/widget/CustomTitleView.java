/*
 * Wraps a title bar layout, looking up its back button, separator and title text after inflation
 * and exposing setters for the title text and the back action.
 */
package com.dianping.am.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;

public class CustomTitleView extends LinearLayout {

    protected ImageView mBack;
    protected View mSeperate;
    protected TextView mTitle;

    public CustomTitleView(Context context) {
        this(context, null);
    }

    public CustomTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These ids must exist in the inflated layout, since setTitle and setBackClickLitener
        // dereference the fields directly.
        mBack = (ImageView) findViewById(R.id.custom_ab_back);
        mSeperate = findViewById(R.id.custom_ab_seperate);
        mTitle = (TextView) findViewById(R.id.custom_ab_title);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    /**
     * Passing null hides both the back button and its separator; a non-null listener is attached
     * but leaves their visibility as it is.
     */
    public void setBackClickLitener(OnClickListener l) {
        if (l == null) {
            mBack.setVisibility(View.GONE);
            mSeperate.setVisibility(View.GONE);
        } else {
            mBack.setOnClickListener(l);
        }
    }
}
