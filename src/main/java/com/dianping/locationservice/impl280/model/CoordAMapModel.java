/*
 * A coordinate reading that passes latitude, longitude, accuracy and elapse to CoordModel with
 * type code 2.
 */
package com.dianping.locationservice.impl280.model;

public class CoordAMapModel extends CoordModel {

	public CoordAMapModel(double lat, double lng, int acc, long elapse) {
		super(2, lat, lng, acc, elapse);
	}

}
