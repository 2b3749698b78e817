/*
 * Shows a zoomable network image for the city object passed under the "city_metro" intent extra,
 * with the title taken from the "title" extra. A loading view stays up until the image listener
 * reports success, which reveals the image, or failure, which reveals the fail view.
 */
package com.dianping.am.metro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dianping.am.R;
import com.dianping.app.NovaActivity;
import com.dianping.app.TitleBar;
import com.dianping.archive.DPObject;
import com.dianping.widget.ZoomNetworkImageView;

public class MetroGraphActivity extends NovaActivity {
	private static final int METRO_GRAPH_URL = 41591;
	private DPObject mCityGraph;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metro_graph);
        
        // setTitle also stores mCityGraph, which setMetroGraph reads, so this order is required.
        setTitle();
        setMetroGraph();
    }

    private void setTitle(){
        TitleBar titleBar = getTitleBar();
        Intent intent = getIntent(); 
        mCityGraph = (DPObject) intent.getParcelableExtra("city_metro");
        titleBar.setTitle(intent.getStringExtra("title"));
    }
    
    private void setMetroGraph(){
		// Starting state: loading visible, fail view and image hidden, until a listener callback
		// swaps them.
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		findViewById(R.id.fail).setVisibility(View.GONE);
		final ZoomNetworkImageView graph = (ZoomNetworkImageView) findViewById(R.id.metro_graph);
		graph.setVisibility(View.GONE);
		graph.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The image URL is read from the city object by the numeric key METRO_GRAPH_URL.
		graph.setImage(mCityGraph.getString(METRO_GRAPH_URL));
		graph.setDrawingCacheEnabled(true);
		graph.setOnLoadImageListener(new ZoomNetworkImageView.OnLoadImageListener() {
			@Override
			public void onLoadSuccess() {
				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.fail).setVisibility(View.GONE);
				graph.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadFailed() {
				graph.setVisibility(View.GONE);
				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.fail).setVisibility(View.VISIBLE);
			}
		});
    }
}
