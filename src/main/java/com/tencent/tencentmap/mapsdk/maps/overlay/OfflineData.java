/*
 * Serializable record of one offline map item: identity fields, target file location, download
 * URLs and status, current and target version and size, and an update flag. Equality and hashing
 * depend only on name.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.io.Serializable;
import java.util.List;

public class OfflineData implements Serializable {

	public int id; // 编号,对于城市地图,是城市的id
	public String name; // 城市名,区域地图名称
	public String pinYin; // 城市英文名
	public String shortPinYin;
	public int type;
	
	/**
	 * Part of the serialized state, so whatever object is stored here must itself be serializable
	 * when the record is written.
	 */
	public Object content; 
	public String targetFileDir; // 城市文件夹名字
	public String targetFileName; // 地图文件名
	
		
	public List<String> assDownloadUrls; // 关联下载项的地址
	public int status; // 下载状态
	public String md5;//目标地图数据对应的md5
	public String downloadUrl;//目标地图数据下载地址	
	public int curVersion; //当前数据的版本号
	public int targetVersion ;//下载完成后的目标数据版本号
	public long curSize;//当前数据的大小
	public long targetSize; //目标地图数据的大小长度
	public String releaseDate;//该地图资源的最新资源发布时间
	public long time; // 数据更新的时间
	public String extraInfo; //用于额外信息字段
	public boolean hasNewVersion; // 是否有更新版本

	@Override
	public boolean equals(Object o) {
		if (o instanceof OfflineData) {
			if (o == this) {
				return true;
			} else {
				OfflineData data = (OfflineData) o;

				// A null name on either side makes two distinct objects unequal, even when both
				// names are null.
				if (data.name == null || name == null) {
					return false;
				}

				return data.name.equals(name);
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Falls back to the identity hash for a null name, which stays consistent with equals,
		// where a null-named record equals only itself.
		return name == null ? System.identityHashCode(this) : name.hashCode();
	}

	@Override
	public String toString() {
		return "OfflineData [mId=" + id + ", mName=" + name + ", mPinYin="
				+ pinYin + ", mShortPinYin=" + shortPinYin
				+ ", mTargetFileDir=" + targetFileDir + ", mTargetFileName="
				+ targetFileName + ", mStatus=" + status + ", mDownloadUrl="
				+ downloadUrl + ", mAssDownloadUrls=" + assDownloadUrls
				+ ", mCurVersion=" + curVersion + ", mTargetVersion="
				+ targetVersion + ", mReleaseDate=" + releaseDate
				+ ", mCurSize=" + curSize + ", mTargetSize=" + targetSize
				+ ", mHasNewVersion=" + hasNewVersion + ", mTime=" + time
				+ ", mMD5=" + md5 + ", mType=" + type 
				+ ", mContent=" + content + "]";
	}


}
