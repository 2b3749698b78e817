/*
 * An ArrayList of GsmCellInfo that can absorb another scan while keeping one entry per cell. It
 * serialises to a JSONArray of each cell's object, or to one string that starts with the first
 * cell and appends only the cells sharing its mcc and mnc.
 */
package com.dianping.locationservice.impl11v1;

import java.util.ArrayList;

import org.json.JSONArray;

public class GsmCellInfoList extends ArrayList<GsmCellInfo>{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each incoming cell is matched by equals. A match is replaced only when the incoming asu is
	 * in 0..31 and larger, and unmatched cells are appended. Because n is re-read for each
	 * incoming cell, later incoming duplicates also match cells appended earlier.
	 */
	public void merge(GsmCellInfoList list){
		for(GsmCellInfo oci : list){
			boolean hasEquals = false;
			for(int i = 0, n = size(); i < n; ++i){
				GsmCellInfo tci = get(i);
				if(tci.equals(oci)){
					if(oci.asu >= 0 && oci.asu <= 31 && oci.asu > tci.asu){
						set(i, oci);
					}
					hasEquals = true;
					break;
				}
			}
			if(!hasEquals){
				add(oci);
			}
		}
	}
	
	public GsmCellInfoList(){
	}
	
	public GsmCellInfoList(int initialCapacity){
		super(initialCapacity);
	}
	
	public JSONArray getGoogleLoc(){
		JSONArray arr = new JSONArray();
		for(GsmCellInfo ci : this){
			arr.put(ci.getGoogleLoc());
		}
		return arr;
	}
	
	public String getInfoString(){
		String res;
		// An empty list gives "", and a single cell gives its own full string.
		if(size() == 0) res = "";
		else{
			GsmCellInfo c0 = get(0);
			if(size() == 1) res = c0.getInfoString();
			else{
				StringBuilder sb = new StringBuilder();
				for(GsmCellInfo ci : this){
					// The first pass writes c0 in full. Later cells with a different mcc or mnc
					// are dropped, so cells (460,0,1,2,10) and (460,0,3,4,12) give
					// "460,0:1,2,10|3,4,12".
					if(sb.length() == 0){
						sb.append(c0.getInfoString());
					}else if(ci.mcc == c0.mcc && ci.mnc == c0.mnc){
						sb.append('|');
						sb.append(ci.cid).append(',');
						sb.append(ci.lac).append(',');
						sb.append(ci.asu);
					}
				}
				res = sb.toString();
			}
		}
		return res;
	}
	
	@Override
	public String toString() {
		return getInfoString();
	}
	
}
