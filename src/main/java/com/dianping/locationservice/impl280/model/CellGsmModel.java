/*
 * A cell-tower reading that passes its five values to CellModel with the fixed type code 0.
 */
package com.dianping.locationservice.impl280.model;

public class CellGsmModel extends CellModel {

	public CellGsmModel(int mcc, int mnc, int cid, int baseStationId, int rssi) {
		super(0, mcc, mnc, cid, baseStationId, rssi);
	}

}
