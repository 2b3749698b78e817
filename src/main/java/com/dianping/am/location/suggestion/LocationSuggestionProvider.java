/*
 * Runs a two-stage place search for a keyword and merges both result sets for the listener.
 * creatRequest builds a places search that carries the coordinates when both are non-zero; without
 * them, it returns only the geolocation request. When any request other than the geolocation one
 * finishes, its array result is kept in mFirstRsults, and a places-search URL starts the
 * geolocation stage. When the geolocation stage finishes, its results are appended after the kept
 * ones and passed to mListener. setLocation must be called before creatRequest for the coordinates
 * to be included.
 */
package com.dianping.am.location.suggestion;

import com.dianping.am.suggestion.SuggestionProvider;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LocationSuggestionProvider extends SuggestionProvider {
    @Override
    protected MApiRequest creatRequest(String keyword) {
        // Kept so that the geolocation stage can encode the same keyword again later.
        mKeyword=keyword;
        // Clearing this stops places results from an earlier keyword being merged into this
        // search.
        mFirstRsults = null;
        String url = null;
        try {
            url = "http://places.example/searchplaces.yp?&keyword=" + URLEncoder.encode(keyword, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "url encode failed with the keyword:'" + keyword + "'", e);
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(url);
        MApiRequest req;
        // Both coordinates must be non-zero; a point with either one exactly 0 is treated as no
        // location.
        if ((mLat != 0 && mLng != 0)) {
            sb.append("&lat=" + mLat + "&lng=" + mLng);
            req = BasicMApiRequest.mapiGet(sb.toString(), CacheType.NORMAL);
        } else {
            // Without a location the geolocation search is the only stage.
            req = mSearchGeoLocationReq = creatSearchGeoLocRequest();
        }
        // Null here means encoding failed in one of the two request builders.
        return req;
    }

    @Override
    public void cancelSearch() {
        super.cancelSearch();
        // The geolocation request is tracked separately, so it is aborted here as well.
        if (mSearchGeoLocationReq != null) {
            mMapiService.abort(mSearchGeoLocationReq, this, true);
        }
    }

    private static final String LOG_TAG = LocationSuggestionProvider.class.getSimpleName();

    private String mKeyword;
    /**
     * Places-stage results, held until the geolocation stage ends and then placed ahead of its
     * results.
     */
    private DPObject[] mFirstRsults;
    /**
     * Lets onRequestFinish tell the geolocation stage apart from the places stage.
     */
    private MApiRequest mSearchGeoLocationReq;
    private double mLat;
    private double mLng;

    private MApiRequest creatSearchGeoLocRequest() {
        String url = null;
        try {
            url = "http://places.example/searchgeolocation.yp?" + "keyword="
                    + URLEncoder.encode(mKeyword, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "url encode failed with the keyword:'" + mKeyword + "'", e);
            return null;
        }
        return BasicMApiRequest.mapiGet(url, CacheType.NORMAL);
    }

    private void requestGeoLocation() {

        // Aborting the previous one first keeps only the newest geolocation request in flight.
        if (mSearchGeoLocationReq != null) {
            mMapiService.abort(mSearchGeoLocationReq, this, true);
        }

        mSearchGeoLocationReq = creatSearchGeoLocRequest();
        // Runs with this object as handler, so the reply comes back through onRequestFinish.
        mMapiService.exec(mSearchGeoLocationReq, this);
    }

    @Override
    protected String historyCacheName() {
        return "location_suggestion";
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        if (req == mSearchGeoLocationReq) {
            if (resp.result() instanceof DPObject[]) {
                DPObject[] datas = (DPObject[]) resp.result();
                // For example, 2 places results and 3 geolocation results give a 5-element array,
                // places first.
                DPObject[] firstResults = mFirstRsults != null ? mFirstRsults : new DPObject[0];
                DPObject[] totalDatas = new DPObject[firstResults.length + datas.length];
                System.arraycopy(firstResults, 0, totalDatas, 0, firstResults.length);
                System.arraycopy(datas, 0, totalDatas, firstResults.length, datas.length);

                if (mListener != null)
                    mListener.onDataChanged(totalDatas, true);
            } else {
                // A failed geolocation stage reports its message only when the places stage gave
                // nothing.
                if (mFirstRsults == null) {
                    if (mListener != null)
                        mListener.onDataChanged(resp.message().content(), false);
                }
            }
        } else {
            // Every other finished request counts as the places stage; a non-array result leaves
            // mFirstRsults as it was.
            if (resp.result() instanceof DPObject[]) {
                mFirstRsults = (DPObject[]) resp.result();
            }

            // Only a places-search URL starts the second stage.
            if (req.url().startsWith("http://places.example/searchplaces.yp")) {
                requestGeoLocation();
            }
        }
    }
    public void setLocation(double lat, double lng){
    	mLat=lat;
    	mLng=lng;
    }

}
