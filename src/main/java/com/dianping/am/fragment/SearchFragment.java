/*
 * Search screen that suggests keywords for the given location and hands the chosen one on.
 * setArguments copies location, keyword, address and flags into fields, and onCreateView pre-fills
 * the search box. When a keyword is chosen, fromList decides whether it is returned to the calling
 * activity, which is then finished, or opened as a new shop-search view. In that second case the
 * fragment also unregisters itself from MainActivity.
 */
package com.dianping.am.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.am.activity.MainActivity;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.ui.fragment.AbstractSearchFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchFragment extends AbstractSearchFragment {

    private static final String URL = "http://api.shopguide.example/";
    /**
     * When the arguments lack these values they default to 31.230 and 121.480.
     */
    private double mLat;
    private double mLng;
    /**
     * Chooses between returning the result to the caller and opening a new shop search.
     */
    private boolean fromList;
    private String mKeyword;
    private String mAddress;
    private boolean mManualLocateFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // args is read directly, so it must be non-null.
        mLat = args.getDouble("lat", 31.230);
        mLng = args.getDouble("lng", 121.480);
        fromList = args.getBoolean("fromList");
        mKeyword = args.getString("keyword");
        mAddress = args.getString("address");
        mManualLocateFlag = args.getBoolean("manualLocate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (!TextUtils.isEmpty(mKeyword)){
            // Puts the cursor after the pre-filled keyword.
            searchEditText.setText(mKeyword);
            searchEditText.setSelection(mKeyword.length());
        }

        return view;
    }

    @Override
    public MApiRequest createRequest(String keyword) {

        // Suggestion responses are cached hourly.
        CacheType cacheType = CacheType.HOURLY;
        // Each parameter starts with "&", so the URL reads "suggestv2.yp?&keyword=…".
        StringBuilder sb = new StringBuilder(URL + "suggestv2.yp?");
        if (!TextUtils.isEmpty(keyword)) {
            try {
                // The keyword is URL-encoded as UTF-8, and an empty keyword adds no parameter.
                sb.append("&keyword=" + URLEncoder.encode(keyword, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Coordinates are left out if either one is exactly 0.
        if (mLat != 0 && mLng != 0) {
            sb.append("&").append("lat=").append(mLat);
            sb.append("&").append("lng=").append(mLng);
        }
        return BasicMApiRequest.mapiGet(sb.toString(),
                cacheType);
    }

    @Override
    protected void search(DPObject key) {
        // The next screen is started before the base class handles the key.
        startSearchShopActivity(getView(), key.getString("Keyword"));
        super.search(key);
    }

    private void startSearchShopActivity(View view, String keyword) {

        statisticsEvent("index", "index_keyword", keyword, 0);
        // The same five extras go back to the caller as the RESULT_OK data.
        if (fromList) {
            Intent intent = new Intent();
            intent.putExtra("lat", mLat);
            intent.putExtra("lng", mLng);
            intent.putExtra("keyword", keyword);
            intent.putExtra("manualLocate", mManualLocateFlag);
            intent.putExtra("address", mAddress);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("dpam://shop_search"));
            intent.putExtra("lat", mLat);
            intent.putExtra("lng", mLng);
            intent.putExtra("keyword", keyword);
            intent.putExtra("manualLocate", mManualLocateFlag);
            intent.putExtra("address", mAddress);
            
            // Assumes the hosting activity is a MainActivity.
            if(getActivity()!=null){
                ((MainActivity)getActivity()).unregisterSearchFragment();
            }
            startActivity(intent);
            
        }
    }

    @Override
    public String getFileName() {
        // Name returned to the base search fragment.
        return "around_me_search";
    }

    @Override
    protected void onBackPress() {
        super.onBackPress();
        if(getActivity()!=null){
            // From a list, back closes the activity; otherwise the fragment only unregisters
            // itself.
            if(fromList){
                getActivity().finish();
            }else{
                ((MainActivity)getActivity()).unregisterSearchFragment();
            }
            
        }
    }
}
