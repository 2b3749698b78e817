/*
 * Holds a width, height, geographic anchor and alignment exactly as given, with no validation.
 * Each getter returns its stored value.
 */
package com.dianping.map.impl.autonavi;

import com.dianping.map.IGeoPoint;

public class ANMapViewLayoutParams
{
    /**
     * These two sizes have the same values as Android's ViewGroup.LayoutParams MATCH_PARENT and
     * WRAP_CONTENT.
     */
    public static final int MATCH_PARENT = -1;
    public static final int WRAP_CONTENT = -2;
    public static final int BOTTOM_CENTER = 0x00000050 + 1;

    private int mWidth;
    private int mHeight;
    private IGeoPoint mGeoPoint;
    private int mAlignment;

    public ANMapViewLayoutParams(int width, int height, IGeoPoint geoPoint, int alignment)
    {
	mWidth = width;
	mHeight = height;
	mGeoPoint = geoPoint;
	mAlignment = alignment;
    }

    public int getWidth()
    {
	return mWidth;
    }

    public int getHeight()
    {
	return mHeight;
    }

    public IGeoPoint getGeoPoint()
    {
	return mGeoPoint;
    }

    public int getAlignment()
    {
	return mAlignment;
    }

}
