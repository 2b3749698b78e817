/*
 * Shows the share channels in a grid and hands the chosen one the content from the intent.
 * onCreate builds one grid item per channel, in the same order as the shares list, so a tapped
 * position leads back to its channel. A tap records a statistics event, calls ShareUtil.share with
 * the type and object extras, then closes the screen.
 */
package com.dianping.share;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.dianping.am.R;
import com.dianping.app.NovaActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The share screen: a grid of the default channels over a dimmed background. A channel shares
 * what ShareUtil.gotoShareTo handed in and closes the screen; a tap beside the panel closes it.
 */
public class ShareToActivity extends NovaActivity {

    /**
     * Kept after onCreate so the click handler can map a grid position back to its channel.
     */
    private List<BaseShare> shares;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleBar();
        setContentView(R.layout.activity_share_to);
        shares = ShareUtil.defaultShares(this);
        // Each map's "icon" and "label" keys match the from array given to SimpleAdapter, which
        // binds them in order to the icon and text views.
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (BaseShare share : shares) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("icon", share.getIconResId());
            item.put("label", share.getLabel());
            items.add(item);
        }
        GridView grid = (GridView) findViewById(R.id.gv_share);
        grid.setAdapter(new SimpleAdapter(this, items, R.layout.share_to_item,
                new String[] { "icon", "label" }, new int[] { R.id.iv_share_icon, R.id.tv_share_text }));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseShare share = shares.get(position);
                // Category and action come from the caller's extras; the channel's label is the
                // event label.
                statisticsEvent(getIntent().getStringExtra(ShareUtil.EXTRA_GA_CATEGORY),
                        getIntent().getStringExtra(ShareUtil.EXTRA_GA_ACTION), share.getLabel(), 0);
                ShareUtil.share(ShareToActivity.this, share,
                        (ShareType) getIntent().getSerializableExtra(ShareUtil.EXTRA_TYPE),
                        getIntent().getExtras().get(ShareUtil.EXTRA_OBJECT));
                finish();
            }
        });
        // A tap on the background closes the screen without sharing or recording anything.
        findViewById(R.id.lay_share_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
