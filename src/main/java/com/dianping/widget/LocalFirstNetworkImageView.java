/*
 * Image view that shows one fixed bundled drawable for any URL beginning with "local", and
 * otherwise hands the URL to the parent's loading.
 */
package com.dianping.widget;

import android.content.Context;
import android.util.AttributeSet;

public class LocalFirstNetworkImageView extends NetworkImageView {

	public LocalFirstNetworkImageView(Context context) {
		super(context);
	}

	public LocalFirstNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LocalFirstNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImage(String url) {
		if (url != null && url.length() == 0)
			url = null;

		if (url != null || this.url != null) {
			if (url != null && url.equals(this.url))
				return;
			// Cancels any pending load first; setLocalDrawable then stores "local_drawable" as the
			// URL, so passing that exact value again returns early above.
			if (url != null && url.startsWith("local")) {
				discard();
				setLocalDrawable(getResources().getDrawable(com.dianping.am.R.drawable.home_icon_bank));
				return;
			}
			super.setImage(url);
		}
	}
	

	
	
}
