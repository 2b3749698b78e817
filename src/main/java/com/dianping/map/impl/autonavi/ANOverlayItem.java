/*
 * Wraps a library OverlayItem behind IOverlayItem and forwards marker, point, title, snippet and
 * address reads. Its real() yields the OverlayItem that the itemized overlay casts back.
 */
package com.dianping.map.impl.autonavi;

import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.dianping.map.IGeoPoint;
import com.dianping.map.IOverlayItem;

public class ANOverlayItem implements IOverlayItem, Cloneable
{

    OverlayItem real;

    @Override
    public OverlayItem real()
    {
	return real;
    }

    public ANOverlayItem(OverlayItem realOverlay)
    {
	real = realOverlay;
    }

    public ANOverlayItem(IGeoPoint point, String title, String snippet)
    {
	// point must be non-null and must wrap a library GeoPoint.
	real = new OverlayItem((GeoPoint) point.real(), title, snippet);
    }

    @Override
    public Drawable getMarker(int bitset)
    {
	return real.getMarker(bitset);
    }

    @Override
    public Drawable getmMarker()
    {
	return real.getmMarker();
    }

    @Override
    public IGeoPoint getPoint()
    {
	return new ANGeoPoint(real.getPoint());
    }

    @Override
    public String getSnippet()
    {
	return real.getSnippet();
    }

    @Override
    public String getTitle()
    {
	return real.getTitle();
    }

    @Override
    public String routableAddress()
    {
	return real.routableAddress();
    }

    @Override
    public IOverlayItem setMarker(Drawable marker)
    {
	real.setMarker(marker);
	// Returns this wrapper so calls can be chained.
	return this;
    }

    @Override
    public void setState(Drawable marker, int bitset)
    {
	// Calls the library's static setState on the given marker, so this item is left untouched.
	OverlayItem.setState(marker, bitset);
    }

    @Override
    public ANOverlayItem clone()
    {
	// The copy is rebuilt only from point, title and snippet, so a marker set through setMarker is
	// not carried over.
	return new ANOverlayItem(getPoint(), getTitle(), getSnippet());
    }

}
