/*
 * Builds the point-of-interest suggestion request and names the preference key that holds its
 * history. Coordinates set by the adapter are stored here and read by every request built
 * afterwards.
 */
package com.dianping.am.poi.suggestion;

import com.dianping.am.suggestion.SuggestionProvider;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class POISuggestionProvider extends SuggestionProvider {
	
	private static final String LOG_TAG = POISuggestionProvider.class.getSimpleName();
	private double mLat;
	private double mLng;

	@Override
	protected MApiRequest creatRequest(String keyword) {
		String url = null;
		try {
			url = "http://suggest.example/suggest.yp?keyword=" + URLEncoder.encode(keyword, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "url encode failed with the keyword:'" + keyword + "'", e);
		}
		// A null request makes startSearch log an error and skip execution.
		if (url == null) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder(url);
			// Location is added only when both coordinates are nonzero, so lat 31.2 with lng 0
			// sends no location at all.
			if (mLat != 0 && mLng != 0)
				sb.append("&lat=" + mLat + "&lng=" + mLng);
			return BasicMApiRequest.mapiGet(sb.toString(),
					CacheType.NORMAL);
		}
	}

	@Override
	protected String historyCacheName() {
		return "poi_suggestion";
	}

	public void setLocation(double lat, double lng) {
		mLat = lat;
		mLng = lng;
	}
}
