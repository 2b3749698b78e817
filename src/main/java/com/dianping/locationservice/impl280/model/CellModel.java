package com.dianping.locationservice.impl280.model;

/**
 * One scanned cell. type tells the network: 0 GSM, 3 WCDMA (see the subclasses).
 */
public class CellModel {

	protected final int type;
	protected final int mcc;
	protected final int mnc;
	protected final int cid;
	protected final int baseStationId;
	protected final int rssi;

	public CellModel(int type, int mcc, int mnc, int cid, int baseStationId, int rssi) {
		this.type = type;
		this.mcc = mcc;
		this.mnc = mnc;
		this.cid = cid;
		this.baseStationId = baseStationId;
		this.rssi = rssi;
	}

}
