/*
 * A coordinate reading that passes latitude, longitude, accuracy and elapse to CoordModel with
 * type code 3.
 */
package com.dianping.locationservice.impl280.model;

public class CoordBMapModel extends CoordModel {

	public CoordBMapModel(double lat, double lng, int acc, long elapse) {
		super(3, lat, lng, acc, elapse);
	}

}
