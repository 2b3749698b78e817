/*
 * A horizontal info bar whose child views (message text, detail button, span text and right arrow)
 * are found by id and shown or hidden by a mode number. setMode looks the children up again, then
 * picks the message icon and which of the other three views are visible. The text and listener
 * setters write to those looked-up fields, so setMode is expected to run before them.
 * setMessageDrawable sizes each icon before attaching it to the message text.
 */
package com.dianping.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.util.Utils;

public class InfoBar extends LinearLayout {

	public static final int PHONE_MODE = 0;

	public static final int PHONE_MODE_NULL = 1;

	public static final int PARKING_MODE = 2;

	public static final int PARKING_MODE_NULL = 3;

	public static final int METRO_MODE = 4;

	TextView messageView = (TextView) findViewById(R.id.message);

	TextView detailView = (TextView) findViewById(R.id.detail_btn);

	TextView spanView = (TextView) findViewById(R.id.message_span);

	ImageView rightArrowImg = (ImageView) findViewById(R.id.right_arrow);

	public InfoBar(Context context) {
		super(context);
	}

	public InfoBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMessageDrawable(Drawable theLeftdrawable, Drawable therightdrawable) {
		if (messageView == null)
			messageView = (TextView) findViewById(R.id.message);

		// setCompoundDrawables draws each drawable at its own bounds, so bounds are first set to
		// its minimum size; a null side simply gets no icon.
		if (theLeftdrawable != null) 
			theLeftdrawable.setBounds(0, 0, theLeftdrawable.getMinimumWidth(), theLeftdrawable.getMinimumHeight());
		
		if (therightdrawable != null) 
			therightdrawable.setBounds(0, 0, therightdrawable.getMinimumWidth(), therightdrawable.getMinimumHeight());
		
		messageView.setCompoundDrawablePadding(Utils.dip2px(this.getContext(),5));
		messageView.setCompoundDrawables(theLeftdrawable, null, therightdrawable, null);
	}

	public void setMode(int mode) {
		// The children are looked up again here rather than relying on the field initializers,
		// which run while the layout is still being constructed.
		messageView = (TextView) findViewById(R.id.message);
		detailView = (TextView) findViewById(R.id.detail_btn);
		spanView = (TextView) findViewById(R.id.message_span);
		rightArrowImg = (ImageView) findViewById(R.id.right_arrow);
		// For example, PARKING_MODE shows the span text and the arrow and hides the detail button;
		// any unlisted number leaves every visibility unchanged.
		switch (mode) {
		case PHONE_MODE:
			this.setMessageDrawable(getResources().getDrawable(R.drawable.map_phone), null);
			detailView.setVisibility(View.VISIBLE);
			spanView.setVisibility(View.GONE);
			rightArrowImg.setVisibility(View.GONE);
			break;
		case PHONE_MODE_NULL:
			this.setMessageDrawable(null, null);
			detailView.setVisibility(View.VISIBLE);
			spanView.setVisibility(View.GONE);
			rightArrowImg.setVisibility(View.GONE);
			break;
		case PARKING_MODE:
			this.setMessageDrawable(null, null);
			spanView.setVisibility(View.VISIBLE);
			rightArrowImg.setVisibility(View.VISIBLE);
			detailView.setVisibility(View.GONE);
			break;
		case PARKING_MODE_NULL:
			this.setMessageDrawable(null, null);
			spanView.setVisibility(View.GONE);
			rightArrowImg.setVisibility(View.GONE);
			detailView.setVisibility(View.GONE);
			break;
		case METRO_MODE:
			this.setMessageDrawable(null, null);
			spanView.setVisibility(View.GONE);
			rightArrowImg.setVisibility(View.VISIBLE);
			detailView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	public void setMessageText(String str) {
		messageView.setText(str);
	}
	
	public void setDetailText(String str) {
		detailView.setText(str);
	}

	/**
	 * One listener serves the message, the span text and the arrow, so a tap on any of them
	 * reaches the same handler.
	 */
	public void setOnMessageViewClickListener(OnClickListener listener) {
		messageView.setOnClickListener(listener);
		spanView.setOnClickListener(listener);
		rightArrowImg.setOnClickListener(listener);
	}
}
