package com.dianping.am.suggestion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A suggestion row: its title, and a second line that a null subtitle hides.
 */
public class SuggestionItemView extends LinearLayout {

	public SuggestionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSuggestion(String title, String subTitle) {
		((TextView) findViewById(android.R.id.text1)).setText(title);
		TextView sub = (TextView) findViewById(android.R.id.text2);
		sub.setText(subTitle);
		sub.setVisibility(subTitle == null ? View.GONE : View.VISIBLE);
	}
}
