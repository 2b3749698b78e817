/*
 * Adapts the library's GeoPoint to IGeoPoint. The wrapped point can be replaced through wrap, so
 * one instance can be reused for different points. While nothing is wrapped, both coordinates read
 * as 0.
 */
package com.dianping.map.impl.autonavi;

import com.amap.mapapi.core.GeoPoint;
import com.dianping.map.IGeoPoint;

public class ANGeoPoint implements IGeoPoint
{
    GeoPoint realGP;

    public ANGeoPoint()
    {
    }

    public ANGeoPoint(GeoPoint gp)
    {
	realGP = gp;
    }

    public ANGeoPoint(int latitudeE6, int longitudeE6)
    {
	realGP = new GeoPoint(latitudeE6, longitudeE6);
    }

    public ANGeoPoint wrap(GeoPoint gp)
    {
	realGP = gp;
	return this;
    }

    @Override
    public Object real()
    {
	return realGP;
    }

    @Override
    public int getLatitudeE6()
    {
	return realGP != null ? realGP.getLatitudeE6() : 0;
    }

    @Override
    public int getLongitudeE6()
    {
	return realGP != null ? realGP.getLongitudeE6() : 0;
    }

    @Override
    public boolean equals(Object o)
    {
	// Any IGeoPoint with the same E6 latitude and longitude counts as equal, whatever its class.
	// Any other object is compared by identity.
	return o instanceof IGeoPoint ? (getLatitudeE6() == ((IGeoPoint) o).getLatitudeE6()
	        && getLongitudeE6() == ((IGeoPoint) o).getLongitudeE6()) : super.equals(o);
    }

    @Override
    public int hashCode()
    {
	// For example, latitude 2 and longitude 5 give 31*2+5 = 67.
	return 31 * getLatitudeE6() + getLongitudeE6();
    }

    @Override
    public String toString()
    {
	return realGP != null ? realGP.toString() : super.toString();
    }

}
