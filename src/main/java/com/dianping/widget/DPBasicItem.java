package com.dianping.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;

/**
 * A table cell: a title on the left, then a subtitle (a chosen value) or an input field
 * (itemInput, made when the item has the attribute input or input_hint), and an arrow when the
 * item is clickable. Configured from XML (styleable DPBasicItem) or by the setters; setSubTitle
 * and setSubTitleTextType take effect on build().
 */
public class DPBasicItem extends LinearLayout {

    private static final int GREY = 0xFF888888;
    private static final int DARK = 0xFF333333;

    private final TextView titleView;
    private final TextView subTitleView;
    private final TextView arrowView;
    private String subTitle;
    private int subTitleTextType;

    public DPBasicItem(Context context) {
        this(context, null);
    }

    public DPBasicItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(dp(48));
        setPadding(dp(10), 0, dp(10), 0);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DPBasicItem);
        CharSequence title = a.getText(R.styleable.DPBasicItem_title);
        subTitle = a.getString(R.styleable.DPBasicItem_subTitle);
        boolean input = a.hasValue(R.styleable.DPBasicItem_input) || a.hasValue(R.styleable.DPBasicItem_input_hint);
        String inputText = a.getString(R.styleable.DPBasicItem_input);
        String inputHint = a.getString(R.styleable.DPBasicItem_input_hint);
        boolean clickable = a.getBoolean(R.styleable.DPBasicItem_clickable, false);
        a.recycle();

        titleView = text(R.id.itemTitle, DARK, 0);
        titleView.setText(title);
        subTitleView = text(R.id.itemSubTitle, GREY, 1);
        subTitleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        if (input) {
            EditText edit = new EditText(context);
            edit.setId(R.id.itemInput);
            edit.setSingleLine(true);
            edit.setText(inputText);
            edit.setHint(inputHint);
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        }
        arrowView = text(R.id.itemArrow, GREY, 0);
        arrowView.setText("›");
        arrowView.setVisibility(clickable ? VISIBLE : GONE);
        if (clickable) {
            setBackgroundResource(R.drawable.clickable_white_to_gray);
        } else {
            setBackgroundColor(0xFFFFFFFF);
        }
        build();
    }

    private TextView text(int id, int color, float weight) {
        TextView view = new TextView(getContext());
        view.setId(id);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setPadding(0, 0, dp(6), 0);
        addView(view, new LayoutParams(weight == 0 ? LayoutParams.WRAP_CONTENT : 0, LayoutParams.WRAP_CONTENT, weight));
        return view;
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public View getItemSubtitle() {
        return subTitleView;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    /**
     * 0 shows the subtitle in the item's plain grey; any other type shows it as a chosen value,
     * dark.
     */
    public void setSubTitleTextType(int type) {
        this.subTitleTextType = type;
    }

    /** Shows the subtitle set so far in its text type. */
    public void build() {
        subTitleView.setText(subTitle);
        subTitleView.setTextColor(subTitleTextType == 0 ? GREY : DARK);
        subTitleView.setVisibility(TextUtils.isEmpty(subTitle) && findViewById(R.id.itemInput) != null ? GONE : VISIBLE);
    }
}
