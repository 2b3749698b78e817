/*
 * Holds one map region: ids, names, file locations, version, download progress and child regions.
 * The constructors chain, each adding one field to the previous one, and every entry starts in
 * state 0 with an empty child list. Two entries are equal when their ids match and their pinyin
 * matches ignoring case, and hashCode follows the same rule.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayList;
import java.util.List;

public class CityData {
	public int id; // 地图编号,对于区域地图,是区县id
	public String name; // 城市名,区域地图名称
	public String pinyin; // 城市英文名,区域地图full pinyin name;
	public String shortPinyin; //区域地图short pinyin name;
	public String area; // 城市简写,区域地图area name
	public String dirName; // 城市文件夹名字
	public String mapFileName; // 地图文件名
	public List<String> subCodes; // 此城市包含的所有的编号
	public boolean isDownloaded; // 此城市是否已经下载
	public int state;
	public List<String> adminCodes; // 城市的行政区划码
	public TileKey tileKey; // 城市的标注Key
	public int version; // 城市的version
	public boolean isTarget;
	public int maxZoom;
	public int minZoom;
	public int roadId;
	public long totalSize; // 地图字节数
	public long downloadedSize; // 已下载地图字节数
	public CityData parent;
	public String fullName; // 全名
	public String url;

	private ArrayList<CityData> children;

	public CityData(int id, String name, String pinyin, String shotPinyin) {
		this.id = id;
		this.name = name;
		this.pinyin = pinyin;
		this.shortPinyin = shotPinyin;
		this.children = new ArrayList<CityData>();
		this.state = 0;
	}

	public CityData(int id, String name, String pinyin, String shotPinyin,
			String area) {
		this(id, name, pinyin, shotPinyin);
		this.area = area;
	}

	public CityData(int id, String name, String pinyin, String shotPinyin,
			String area, int roadId) {
		this(id, name, pinyin, shotPinyin, area);
		this.roadId = roadId;
	}

	public int getState() {
		return this.state;
	}

	/**
	 * Setting state 0, the state the constructors start with, also zeroes downloadedSize; other
	 * states leave the byte count alone.
	 */
	public void setState(int newState) {
		this.state = newState;
		if (this.state == 0) {
			this.downloadedSize = 0;
		}
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public void addChild(CityData cityData) {
		children.add(cityData);
	}

	/**
	 * Returns the internal list itself, so a caller's changes show up in hasChildren and in later
	 * calls.
	 */
	public ArrayList<CityData> getChildren() {
		return children;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof CityData)) {
			return false;
		}

		CityData other = (CityData) o;

		// A null pinyin on the other entry makes this false rather than throwing, since
		// equalsIgnoreCase returns false for null.
		return this.id == other.id
				&& this.pinyin.equalsIgnoreCase(other.pinyin);
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException when pinyin is null. For example, id 7 gives 7 +
		// the case-insensitive hash of pinyin + 31.
		return this.id + caseInsensitiveHash(this.pinyin) + 31;
	}

	/**
	 * Upper-cases and then lower-cases each char, the same folding equalsIgnoreCase applies, so
	 * values equal under that test hash alike: "ab" gives 31*97+98 = 3105, and "AB" folds to the
	 * same chars and also gives 3105.
	 */
	private static int caseInsensitiveHash(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}

	public static class TileKey {
		public int tileX;
		public int tileY;
		public int scale;

		public TileKey(int x, int y, int scaleIdx) {
			tileX = x;
			tileY = y;
			scale = scaleIdx;
		}
	}

}
