/*
 * Map-location error-report screen: it sets a fixed title, shows the intent's "name" extra as its
 * subtitle, uses the map title bar style, and simply finishes on exit.
 */
package com.dianping.error.report;

import com.dianping.app.TitleBar;

public class CustomLocationForReportErrorMapbarActivity extends CustomLocationBasicActivity {

    @Override
    public void setupView() {
        super.setupView();
        setTitle("地图位置报错");
        setSubtitle(getIntent().getStringExtra("name"));
    }

    @Override
    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, TitleBar.STYLE_MAP);
    }

    @Override
    protected void onExitActivity() {
        finish();
    }
}
