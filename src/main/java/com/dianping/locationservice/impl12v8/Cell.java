package com.dianping.locationservice.impl12v8;

import com.dianping.locationservice.impl11v1.CdmaCellInfo;
import com.dianping.locationservice.impl11v1.GsmCellInfo;
import com.dianping.locationservice.impl12v8.LocateEnum.CellType;

/**
 * One scanned cell: a GSM cell or a CDMA base station.
 */
public class Cell {

	final GsmCellInfo gsm;
	final CdmaCellInfo cdma;

	Cell(GsmCellInfo gsm) {
		this.gsm = gsm;
		this.cdma = null;
	}

	Cell(CdmaCellInfo cdma) {
		this.gsm = null;
		this.cdma = cdma;
	}

	public CellType getType() {
		return gsm != null ? CellType.GSM : CellType.CDMA;
	}

}
