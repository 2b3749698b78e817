/*
 * An ImageButton that also reads src and background from a custom attribute namespace and loads
 * them through ResUtils, which can resolve drawables from another package. Each one is applied
 * only when it resolves; otherwise whatever the standard attributes set stays in place.
 */
package com.dianping.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ImageButton extends android.widget.ImageButton {

	public ImageButton(Context context) {
		this(context, null, 0);
	}

	public ImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		String src = attrs == null ? null : attrs.getAttributeValue("http://schemas.dianping.com/apk/res/android", "src");
		Drawable d = ResUtils.getDrawable(context, src);
		if (d != null) {
			this.setImageDrawable(d);
		}

		String bg = attrs == null ? null : attrs.getAttributeValue("http://schemas.dianping.com/apk/res/android", "background");
		d = ResUtils.getDrawable(context, bg);
		if (d != null) {
			this.setBackgroundDrawable(d);
		}
	}

}
