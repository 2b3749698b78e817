/*
 * Declares a screen with no behaviour of its own beyond what NovaActivity provides.
 */
package com.dianping.am.activity;

import com.dianping.app.NovaActivity;

public class WebActivity extends NovaActivity {
}
