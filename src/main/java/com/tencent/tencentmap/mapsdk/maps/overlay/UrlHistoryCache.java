/*
 * Tracks strings in two lists: the first markUsed call puts a string in pending, the second moves
 * it to used, and later calls move it to the end of used. isNewUrl is true for any non-blank
 * string not yet in used, so a string marked only once still counts as new.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayList;
import java.util.List;

public class UrlHistoryCache {
	private List<String> pendingUrls;
	private List<String> usedUrls;
	private final int maxSize = 300;
	

	public UrlHistoryCache() {
		pendingUrls = new ArrayList<String>();
		usedUrls = new ArrayList<String>();

	}

	public synchronized boolean isNewUrl(String strUrl) {
		boolean isNew = false;

		if (strUrl != null && strUrl.trim().length() != 0) {

			if (usedUrls.contains(strUrl)) {
				isNew = false;
			} else {
				isNew = true;
			}
		}

		return isNew;
	}
	/**
	 * Removes one oldest entry only when the list already exceeds 300, and the add follows, so
	 * each list levels off at 301 entries.
	 */
	private void trimToMaxSize(List<String> listDelete){
		if (listDelete != null && listDelete.size() > maxSize) {
			listDelete.remove(0);
		}
	}
	public synchronized void markUsed(String strTag) {
		if (strTag != null && strTag.trim().length() != 0) {
			if (usedUrls.contains(strTag)) {// if contains in usedurls, move to the tail 
				usedUrls.remove(strTag);
				usedUrls.add(strTag);
			} else if (pendingUrls.contains(strTag)) {
				trimToMaxSize(usedUrls);
				usedUrls.add(strTag);
				pendingUrls.remove(strTag);
			} else {
				trimToMaxSize(pendingUrls);
				pendingUrls.add(strTag);
			}
		}
	}
}
