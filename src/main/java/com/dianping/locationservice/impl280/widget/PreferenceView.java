package com.dianping.locationservice.impl280.widget;

import android.content.Context;
import android.widget.CheckBox;

/**
 * The "don't show again" check box under a location dialog's message.
 */
public class PreferenceView extends CheckBox {

	public PreferenceView(Context context) {
		super(context);
		setText("不再提示");
	}

}
