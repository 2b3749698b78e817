/*
 * A coordinate reading that passes latitude, longitude, accuracy and elapse to CoordModel with
 * type code 1.
 */
package com.dianping.locationservice.impl280.model;

public class CoordNetModel extends CoordModel {

	public CoordNetModel(double lat, double lng, int acc, long elapse) {
		super(1, lat, lng, acc, elapse);
	}

}
