/*
 * An ArrayList of WifiInfo that serialises all entries to a JSONArray, or to one string joining
 * each entry's getInfoString with '|'.
 */
package com.dianping.locationservice.impl11v1;

import java.util.ArrayList;

import org.json.JSONArray;

public class WifiInfoList extends ArrayList<WifiInfo>{
	private static final long serialVersionUID = 1L;
	
	public WifiInfoList() {
		super();
	}

	public WifiInfoList(int size) {
		super(size);
	}
	
	public JSONArray getGoogleLoc(){
		JSONArray arr = new JSONArray();
		for(WifiInfo wi : this){
			arr.put(wi.getGoogleLoc());
		}
		return arr;
	}
	
	public String getInfoString(){
		String res;
		// An empty list yields "", and a single entry yields its own string with no separator.
		if(size() != 1){
			StringBuilder sb = new StringBuilder();
			for(WifiInfo wi : this){
				if(sb.length() != 0){
					sb.append('|');
				}
				sb.append(wi.getInfoString());
			}
			res = sb.toString();
		}else{
			res = get(0).getInfoString();
		}
		return res;
	}
	
	@Override
	public String toString() {
		return getInfoString();
	}
}
