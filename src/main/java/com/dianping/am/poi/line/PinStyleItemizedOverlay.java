/*
 * Map overlay of marker items whose list is kept here: setItems re-anchors each item's marker and
 * calls populate so the base class reads the items back through size and createItem. Taps go to an
 * optional OnItemTapListener, which then consumes them; without one the base class handles the
 * tap.
 */
package com.dianping.am.poi.line;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.dianping.map.IMapView;
import com.dianping.map.IOverlayItem;
import com.dianping.map.NVItemizedOverlay;
import com.dianping.map.NVMapFragment;
import com.dianping.util.Log;

import java.util.List;

public class PinStyleItemizedOverlay extends NVItemizedOverlay {

    private static final String LOG_TAG = PinStyleItemizedOverlay.class.getSimpleName();

    /**
     * Null until setItems runs; size reports 0 until then.
     */
    protected List<IOverlayItem> mOverlayItemList;

    protected OnItemTapListener mOnItemTapListener;

    public PinStyleItemizedOverlay(NVMapFragment mapFragment, Drawable defaultMarker) {
        super(mapFragment, boundCenterBottom(defaultMarker));
    }
    
    public PinStyleItemizedOverlay(NVMapFragment mapFragment, Drawable defaultMarker, List<IOverlayItem> overlayItemList) {
        super(mapFragment, boundCenterBottom(defaultMarker));
        setItems(overlayItemList);
    }

    // use centre of bottom edge of image as image anchor
    public void setItems(List<IOverlayItem> items) {
        setItems(items, true);
    }

    /**
     * centerBottom true anchors each marker at its bottom centre, false at its centre; the list is
     * stored before populate so createItem and size can read it.
     */
    public void setItems(List<IOverlayItem> items, boolean centerBottom) {
        mOverlayItemList = items;
        for (IOverlayItem item : items) {
            if (centerBottom) {
                item.setMarker(boundCenterBottom(item.getmMarker()));
            } else {
                item.setMarker(boundCenter(item.getmMarker()));
            }
        }
        populate();
    }

    @Override
    public IOverlayItem createItem(int i) {
        return mOverlayItemList.get(i);
    }

    @Override
    public void draw(Canvas canvas, IMapView mapView, boolean shadow) {
    }

    @Override
    public int size() {
        return (mOverlayItemList == null) ? 0 : mOverlayItemList.size();
    }

    @Override
    public boolean onTap(int index) {
        // A set listener receives the tapped item and the tap counts as handled without consulting
        // the base class.
        boolean handled;
        if (mOnItemTapListener != null) {
            mOnItemTapListener.onItemTap(mOverlayItemList.get(index));
            Log.i(LOG_TAG, "onTag on item " + index + " with point:" + mOverlayItemList.get(index).getPoint());
            handled = true;
        } else {
            handled = super.onTap(index);
        }
        return handled;
    }

    public void setOnItemTapListener(OnItemTapListener onItemTapListener) {
        this.mOnItemTapListener = onItemTapListener;
    }

    public static interface OnItemTapListener {
        void onItemTap(IOverlayItem overlayItem);
    }
}
