package com.dianping.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;

/**
 * A search box that acts as a button: it shows a hint or the current keyword, and a tap asks the
 * listener for a search (with the keyword when one is shown). A click listener set by the caller
 * replaces that default tap handling.
 */
public class ButtonSearchBar extends LinearLayout {

    /**
     * onSearchRequested() opens a search screen; onSearchRequested(keyword) searches directly.
     */
    public interface ButtonSearchBarListener {
        void onSearchRequested();

        void onSearchRequested(String keyword);
    }

    private TextView mTextView;
    private String mKeyword;
    private ButtonSearchBarListener mListener;

    public ButtonSearchBar(Context context) {
        this(context, null);
    }

    public ButtonSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setFocusable(true);
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.search_bar_button_background);
        }
        LayoutInflater.from(context).inflate(R.layout.button_search_bar_inner, this, true);
        mTextView = (TextView) findViewById(R.id.search_edit);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSearch();
            }
        });
    }

    public void setButtonSearchBarListener(ButtonSearchBarListener listener) {
        mListener = listener;
    }

    public void setHint(int resId) {
        mTextView.setHint(resId);
    }

    /**
     * Shows the keyword in place of the hint; null or "" shows the hint again.
     */
    public void setKeyword(String keyword) {
        mKeyword = keyword;
        mTextView.setText(keyword);
    }

    public void setKeyworColor(int color) {
        mTextView.setTextColor(color);
    }

    private void requestSearch() {
        if (mListener == null) {
            return;
        }
        if (TextUtils.isEmpty(mKeyword)) {
            mListener.onSearchRequested();
        } else {
            mListener.onSearchRequested(mKeyword);
        }
    }
}
