/*
 * A cell-tower reading that passes its five values to CellModel with the fixed type code 3.
 */
package com.dianping.locationservice.impl280.model;

public class CellWcdmaModel extends CellModel {

	public CellWcdmaModel(int mcc, int mnc, int cid, int baseStationId, int rssi) {
		super(3, mcc, mnc, cid, baseStationId, rssi);
	}

}
