/*
 * Turns a JSON city-version manifest into a CityVersionInfo with download domains, a directory, an
 * update date, a file version and one CityUpdateItem per element of its updateData array.
 * parseBytes only decodes the bytes as UTF-8 and passes the text to parse, so any missing required
 * key or malformed value surfaces as an exception from parse.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityVersionParser {
	public static class CityUpdateItem
	{
		public String pinyin;
		public int version;
		public long size;
		public String releaseDate;
		public String md5;
	}

	public static class CityVersionInfo
	{
		public String domain = null;
		public String domainBackup = null; //备用域名
		public String newDir = null;
		public long updateDate; 
		public ArrayList<CityUpdateItem> updateItems;
		/**
		 * Stays -1 when the manifest has no fileversion value.
		 */
		public int fileVersion = -1 ;
		
	}
	
	
    public static CityVersionInfo parseBytes(byte[] data) throws Exception {
    	String jsonStr = new String(data,"utf-8");
        return parse(jsonStr);
    }
    
    public static CityVersionInfo parse(String jsonStr) throws Exception {
    	JSONObject jsonObj = new JSONObject(jsonStr);
    	
    	CityVersionInfo cityVer = new CityVersionInfo();
    	
    	// domain, domain1, dirNew and updateData are required: getString and getJSONArray throw
    	// when a key is absent, which aborts the whole parse.
    	cityVer.domain = jsonObj.getString("domain");
    	cityVer.domainBackup = jsonObj.getString("domain1");
    	cityVer.newDir = jsonObj.getString("dirNew");
    	
    	// isNull is true both for a missing key and for an explicit null, so either case leaves
    	// updateDate at 0; a present value must be a decimal number or Long.parseLong throws.
    	if (!jsonObj.isNull("date")) {
    		String updateDate = jsonObj.getString("date");
    		cityVer.updateDate = Long.parseLong(updateDate);
    	}
    	if (!jsonObj.isNull("fileversion")) {
    		cityVer.fileVersion = jsonObj.getInt("fileversion");
    	}
    	
    	cityVer.updateItems = new ArrayList<CityUpdateItem>();
    	
    	JSONArray jsonArr = jsonObj.getJSONArray("updateData");
    	
    	for (int index = 0; index < jsonArr.length(); index++) {
    		JSONObject obj = jsonArr.getJSONObject(index);
    		String pinyin = obj.getString("pinyin");
    		int ver = obj.getInt("ver");
    		long size = obj.getLong("size");
    		// releasedate and md5 are optional per item and fall back to an empty string, while
    		// pinyin, ver and size must be present.
    		String releaseDate = "";
    		try {
    			releaseDate = obj
				.getString("releasedate");
			} catch (Exception e) {
				// optional field, keep the empty default
			}
    		
    		String md5 = "";
    		try {
				md5 = obj.getString("md5");
			} catch (Exception e) {
				// optional field, keep the empty default
			} 
    		
    		
    		
    		CityUpdateItem verInfo = new CityUpdateItem();
    		cityVer.updateItems.add(verInfo);

        	verInfo.pinyin = pinyin;
        	verInfo.version = ver;
        	verInfo.size = size;
        	verInfo.releaseDate = releaseDate;
        	verInfo.md5 = md5;
    	}	    	
        return cityVer;
    }
}
