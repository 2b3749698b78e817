/*
 * A coordinate reading that passes latitude, longitude, accuracy and elapse to CoordModel with
 * type code 0.
 */
package com.dianping.locationservice.impl280.model;

public class CoordGpsModel extends CoordModel {

	public CoordGpsModel(double lat, double lng, int acc, long elapse) {
		super(0, lat, lng, acc, elapse);
	}

}
