/*
 * Wraps a Google Maps GeoPoint behind IGeoPoint, giving coordinates in microdegrees. The wrapped
 * point may be absent (the no-argument constructor), and then both coordinates read as 0. wrap
 * swaps the point in place, so one instance can be reused. Equality and hashing use only the two
 * coordinates, so points from other IGeoPoint implementations can compare equal.
 */
package com.dianping.map.impl.google;

import com.dianping.map.IGeoPoint;
import com.google.android.maps.GeoPoint;

public class GoogleGeoPoint implements IGeoPoint {

	GeoPoint realGP;
	public GoogleGeoPoint() {
	}
	public GoogleGeoPoint(GeoPoint gp) {
		realGP = gp;
	}
	public GoogleGeoPoint(int e6Lat, int e6Lng) {
		realGP = new GeoPoint(e6Lat, e6Lng);
	}
	/**
	 * Mutates this object and returns it, so anyone holding an earlier result sees the new point;
	 * GoogleMapView.getMapCenter relies on this to reuse a single instance.
	 */
	public GoogleGeoPoint wrap(GeoPoint gp) {
		realGP = gp;
		return this;
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IGeoPoint#real()
	 */
	@Override
	public Object real() {
		return realGP;
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IGeoPoint#getLatitudeE6()
	 */
	@Override
	public int getLatitudeE6() {
		return realGP != null ? realGP.getLatitudeE6() : 0;
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IGeoPoint#getLongitudeE6()
	 */
	@Override
	public int getLongitudeE6() {
		return realGP != null ? realGP.getLongitudeE6() : 0;
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IGeoPoint#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// An empty wrapper reads as (0,0), so it equals any point at (0,0); an object that is not
		// an IGeoPoint falls back to identity comparison.
		return obj instanceof IGeoPoint ? getLatitudeE6() == ((IGeoPoint)obj).getLatitudeE6() && 
				getLongitudeE6() == ((IGeoPoint)obj).getLongitudeE6() : super.equals(obj);
	}

	@Override
	public int hashCode() {
		// For example, lat 31000000 and lng 121000000 give 31*31000000+121000000 = 1082000000;
		// equal coordinates always give equal hashes.
		return 31 * getLatitudeE6() + getLongitudeE6();
	}

	/* (non-Javadoc)
	 * @see com.dianping.map.IGeoPoint#toString()
	 */
	@Override
	public String toString() {
		return realGP!=null ? realGP.toString() : super.toString();
	}

}
