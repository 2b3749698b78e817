/*
 * A bar that shows the current address, filled either from a location service or from a location
 * record.
 */
package com.dianping.am.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.archive.DPObject;
import com.dianping.locationservice.LocationService;

public class LocalBar extends LinearLayout{
	private TextView mAddress;
	public LocalBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public LocalBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LocalBar(Context context) {
		super(context);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both setters write to this view, so they rely on the bar being inflated from a layout
		// that contains loc_address.
		mAddress = (TextView) findViewById(R.id.loc_address);
	}

	public void setSender(LocationService sender) {
		if (sender != null) {
			// With a fix, the service's address is shown. Without one, a negative status shows the
			// failure text and any other status shows the locating prompt. A null sender changes
			// nothing.
			if (sender.location() != null) {
				mAddress.setText(sender.address());
			} else {
				if (sender.status() < 0) {
					mAddress.setText(getContext().getString(R.string.tip_location_fail));
				} else {
					mAddress.setText(getContext().getString(R.string.prompt_location_now));
				}
			}
		}
	}
	
	public void setLocation(DPObject location) {
		// A null record leaves the text unchanged.
		if (location != null) {
			mAddress.setText(location.getString("Address"));
		}
	}
}
