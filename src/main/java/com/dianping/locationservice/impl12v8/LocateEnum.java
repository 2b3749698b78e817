package com.dianping.locationservice.impl12v8;

public class LocateEnum {

	/**
	 * The network of the scanned cells; UNKNWON when no cell was found.
	 */
	public enum CellType {
		GSM, CDMA, UNKNWON
	}

	/**
	 * Where a coordinate came from: the device's GPS and network providers, or a cell or wifi
	 * lookup (G, A and B name the lookup service).
	 */
	public enum CoordSource {
		GPS, NETWORK, GCELL, GWIFI, ACELL, AWIFI, BCELL, BWIFI
	}

}
