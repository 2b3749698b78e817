/*
 * Holds one GSM cell reading: mcc, mnc, lac, cid and the signal strength in asu. dBm converts asu
 * through CellInfoManager.dBm. getGoogleLoc renders a JSON object and getInfoString a compact
 * string. Equality and hashing use only the four identity codes, so readings of one cell at
 * different strengths compare equal; GsmCellInfoList.merge relies on that.
 */
package com.dianping.locationservice.impl11v1;

import org.json.JSONObject;

public class GsmCellInfo{
	public final int mcc;
	public final int mnc;
	public final int lac;
	public final int cid;
	public final int asu;
	
	public GsmCellInfo(int mcc, int mnc, int lac, int cid, int asu){
		this.mcc = mcc;
		this.mnc = mnc; 
		this.lac = lac;
		this.cid = cid;
		this.asu = asu;
	}
	
	public int dBm(){
		return CellInfoManager.dBm(asu);
	}
	
	public JSONObject getGoogleLoc(){
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("cell_id", cid);
			obj.put("location_area_code", lac);
			obj.put("mobile_country_code", mcc);
			obj.put("mobile_network_code", mnc);
			// This is dBm, so it is 0 whenever asu lies outside 0..31.
			obj.put("signal_strength", dBm());
			obj.put("age", 0);
		} catch (Exception e) {
			obj = new JSONObject();
		}
		return obj;
	}
	
	public String getInfoString(){
		StringBuilder sb = new StringBuilder();
		// The layout is "mcc,mnc:cid,lac,asu". For example, mcc 460, mnc 0, cid 12, lac 34 and asu
		// 15 give "460,0:12,34,15".
		sb.append(mcc).append(',').append(mnc).append(':');
		sb.append(cid).append(',')
		.append(lac).append(',')
		.append(asu);
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		boolean res = true;
		if(obj != this){
			if(obj instanceof GsmCellInfo){
				GsmCellInfo ci = (GsmCellInfo)obj;
				res = ci.mcc == mcc && ci.mnc == mnc && ci.lac == lac && ci.cid == cid;
			}else{
				res = false;
			}
		}
		return res;
	}

	@Override
	public int hashCode() {
		return mcc << 28 ^ mnc << 24 ^ lac << 12 ^ cid << 12;
	}

	@Override
	public String toString() {
		return getInfoString();
	}
	
}
