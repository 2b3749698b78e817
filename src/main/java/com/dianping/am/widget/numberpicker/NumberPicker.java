package com.dianping.am.widget.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The hour and minute pickers of the time dialog: the platform's number picker.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
