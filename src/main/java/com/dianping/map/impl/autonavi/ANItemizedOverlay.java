/*
 * Bridges the library's ItemizedOverlay to an ItemizedOverlayCallBack. The inner overlay asks the
 * callback for the item count, each item and each tap. The outer class hands that inner overlay
 * out through real() so it can be added to a map. Calling populate is the step that has the
 * library overlay read the callback's current items.
 */
package com.dianping.map.impl.autonavi;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;
import com.dianping.map.IItemizedOverlay;
import com.dianping.map.ItemizedOverlayCallBack;

public class ANItemizedOverlay implements IItemizedOverlay
{
    private AbstractANItemizedOverlay real;

    @Override
    public Object real()
    {
	return real;
    }

    public ANItemizedOverlay(Drawable defaultMarker, ItemizedOverlayCallBack callback)
    {
	real = new AbstractANItemizedOverlay(defaultMarker, callback);
    }

    @Override
    public void populate()
    {
	real.performPopulate();
    }

    @Override
    public Drawable getDefaultMarker()
    {
	return null;
    }

    class AbstractANItemizedOverlay extends ItemizedOverlay<OverlayItem>
    {
	ItemizedOverlayCallBack mCallback;

	public AbstractANItemizedOverlay(Drawable defaultMarker, ItemizedOverlayCallBack callback)
	{
	    // The marker's bounds are set so its bottom-center sits on each item's point.
	    super(boundCenterBottom(defaultMarker));
	    this.mCallback = callback;
	}

	public void performPopulate()
	{
	    populate();
	}

	@Override
	public int size()
	{
	    return mCallback.size();
	}
	
	@Override
	protected OverlayItem createItem(int index)
	{
	    // Each item the callback returns must hold a library OverlayItem in real(), as
	    // ANOverlayItem does, or this cast fails.
	    return (OverlayItem)mCallback.createItem(index).real();
	}

	@Override
	protected boolean onTap(int index)
	{
	    return mCallback.onTap(index);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
	    // 始终不绘制阴影，且不把绘制转给callback
	    super.draw(canvas, mapView, false); 
	}

    }
}
