package com.dianping.locationservice.impl12v8;

import com.dianping.locationservice.impl11v1.CdmaCellInfo;
import com.dianping.locationservice.impl11v1.GsmCellInfo;
import com.dianping.locationservice.impl11v1.GsmCellInfoList;
import com.dianping.locationservice.impl12v8.LocateEnum.CellType;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans the cells once per start() and merges what it sees into the round's list; each scan ends
 * with CELL_SCAN_FIN posted to the center after INTERVAL_CELL.
 */
public class CellInfoManager {

	private final LocationCenter loc_center;
	private final com.dianping.locationservice.impl11v1.CellInfoManager reader;
	private GsmCellInfoList gsm = new GsmCellInfoList();
	private CdmaCellInfo cdma;

	public CellInfoManager(LocationCenter loc_center) {
		this.loc_center = loc_center;
		this.reader = new com.dianping.locationservice.impl11v1.CellInfoManager(
				loc_center.getContext());
	}

	public void start() {
		if (reader.isCdma()) {
			CdmaCellInfo c = reader.getCdmaCell();
			if (c != null) {
				cdma = c;
			}
		} else {
			gsm.merge(reader.getGsmCells());
		}
		loc_center.sendEmptyMessageDelayed(LocationCenter.CELL_SCAN_FIN,
				LocationCenter.INTERVAL_CELL);
	}

	public void stop() {
		loc_center.removeMessages(LocationCenter.CELL_SCAN_FIN);
	}

	/**
	 * Hands over the cells gathered since the last call; the next round starts empty.
	 */
	public List<Cell> getCells() {
		List<Cell> cells = new ArrayList<Cell>();
		for (GsmCellInfo c : gsm) {
			cells.add(new Cell(c));
		}
		if (cdma != null) {
			cells.add(new Cell(cdma));
		}
		gsm = new GsmCellInfoList();
		cdma = null;
		return cells;
	}

	/**
	 * The cells of the given type in the locate form's format: GSM as "mcc,mnc:cid,lac,asu" then
	 * "|cid,lac,asu" per further cell, CDMA as "mcc,sid:bid,nid,lat,lng". "" when there is none.
	 */
	public static String cellsToStr(List<Cell> cells, CellType type) {
		GsmCellInfoList list = new GsmCellInfoList();
		for (Cell c : cells) {
			if (c.getType() != type) {
				continue;
			}
			if (type == CellType.CDMA) {
				return c.cdma.getInfoString();
			}
			list.add(c.gsm);
		}
		return list.getInfoString();
	}

}
