package com.dianping.locationservice.impl280.model;

/**
 * One coordinate from a source. type tells the source: 0 GPS, 1 network, 2 AMap, 3 BMap (see the
 * subclasses). elapse is the time the source took, in milliseconds.
 */
public class CoordModel {

	protected final int type;
	protected final double lat;
	protected final double lng;
	protected final int acc;
	protected final long elapse;

	public CoordModel(int type, double lat, double lng, int acc, long elapse) {
		this.type = type;
		this.lat = lat;
		this.lng = lng;
		this.acc = acc;
		this.elapse = elapse;
	}

}
