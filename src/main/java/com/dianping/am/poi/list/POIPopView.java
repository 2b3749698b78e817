/*
 * Pop-up bubble shown over a map item. setData fills a title, an optional icon and an arrow from
 * an IOverlayItem and keeps the item for getData, while show and hide toggle the whole view. The
 * child views are looked up in onFinishInflate, so setData works only on an instance inflated from
 * a layout that contains them.
 */
package com.dianping.am.poi.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.am.widget.NetworkImageView;
import com.dianping.map.IOverlayItem;

public class POIPopView extends LinearLayout {
    private TextView mPopViewTitle;
    private NetworkImageView mPopViewIcon;
    private ImageView mArrow;
    
    private IOverlayItem mOverlayItem;
    
    public IOverlayItem getData() {
        return mOverlayItem;
    }
    
    public POIPopView(Context context) {
        this(context, null);
    }
    
    public POIPopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPopViewTitle = (TextView) findViewById(R.id.title);
        mPopViewIcon = (NetworkImageView) findViewById(R.id.icon);
        mArrow = (ImageView) findViewById(R.id.arrow);
    }

    public void setData(IOverlayItem data) {
        mPopViewTitle.setText(data.getTitle());
        // The item's snippet is used as the icon's image, and an empty snippet hides the icon.
        if (TextUtils.isEmpty(data.getSnippet()))
            mPopViewIcon.setVisibility(View.GONE);
        else {
            mPopViewIcon.setImage(data.getSnippet());
            mPopViewIcon.setVisibility(View.VISIBLE);
        }

        // The arrow is hidden when the title equals the app's my-GPS label string.
        if (getResources().getString(R.string.tip_myGPS).equals(data.getTitle()))
            mArrow.setVisibility(View.GONE);
        else
            mArrow.setVisibility(View.VISIBLE);

        mOverlayItem = data;
    }
    
    /**
     * The click listener goes on the inner view with id poi_pop, not on this layout itself.
     */
    public void setOnClickListener(OnClickListener clickListener) {
        findViewById(R.id.poi_pop).setOnClickListener(clickListener);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
