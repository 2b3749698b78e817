/*
 * Activity subclass whose onCreate only delegates to DPActivity, adding no behavior.
 */
package com.dianping.am.app;

import android.os.Bundle;

import com.dianping.app.DPActivity;

public class AMActivity extends DPActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
