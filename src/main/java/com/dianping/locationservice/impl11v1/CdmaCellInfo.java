/*
 * Holds one CDMA base station reading: the country and network codes, the system, network and
 * base-station ids, and the station's raw latitude and longitude. getGoogleLoc renders it as a
 * JSON object, and getInfoString renders it as a compact string. Equality and hashing use only
 * mcc, sid, bid and nid, so two readings of the same station that differ in coordinates or mnc
 * compare equal.
 */
package com.dianping.locationservice.impl11v1;

import org.json.JSONObject;

public class CdmaCellInfo{
	public final int mcc;
	public final int mnc;
	public final int sid;
	public final int nid;
	public final int bid;
	public final int rawLat;
	public final int rawLng;
	
	public CdmaCellInfo(int mcc, int mnc, int sid, int nid, int bid, int rawLat, int rawLng){
		this.mcc = mcc;
		this.mnc = mnc; 
		this.sid = sid;
		this.nid = nid;
		this.bid = bid;
		this.rawLat = rawLat;
		this.rawLng = rawLng;
	}
	
	public JSONObject getGoogleLoc(){
		JSONObject obj;
		try {
			obj = new JSONObject();
			// bid fills the cell id slot, nid the area code and sid the network code, while mnc
			// and the coordinates are not written.
			obj.put("cell_id", bid);
			obj.put("location_area_code", nid);
			obj.put("mobile_country_code", mcc);
			obj.put("mobile_network_code", sid);
			obj.put("age", 0);
		} catch (Exception e) {
			obj = new JSONObject();
		}
		return obj;
	}
	
	public String getInfoString(){
		StringBuilder sb = new StringBuilder();
		// The layout is "mcc,sid:bid,nid,lat,lng". For example, mcc 460, sid 1, bid 2, nid 3, lat
		// 4 and lng 5 give "460,1:2,3,4,5".
		sb.append(mcc).append(',').append(sid).append(':');
		sb.append(bid).append(',')
		.append(nid).append(',')
		.append(rawLat).append(',')
		.append(rawLng);
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		boolean res = true;
		if(obj != this){
			if(obj instanceof CdmaCellInfo){
				CdmaCellInfo ci = (CdmaCellInfo)obj;
				res = ci.mcc == mcc && ci.sid == sid && ci.bid == bid && ci.nid == nid;
			}else{
				res = false;
			}
		}
		return res;
	}

	@Override
	public int hashCode() {
		return mcc << 28 ^ sid << 24 ^ bid << 12 ^ nid << 12;
	}

	@Override
	public String toString() {
		return getInfoString();
	}
	
}
