/*
 * Shows the timetable list for the shop passed in the host activity's intent. On view creation it
 * reads the shop and a position from the intent, sets up the title bar and list adapter, then
 * sends one daily-cached request. The response callback passes the first station object in the
 * result to MetroDetailAdapter, and a failure shows a toast. The stored request field also lets
 * the callbacks ignore any other request.
 */
package com.dianping.am.metro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.app.NovaActivity;
import com.dianping.app.NovaFragment;
import com.dianping.app.TitleBar;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

public class MetroDetailFragment extends NovaFragment implements MApiRequestHandler{
	private static final int METRO_STATIONS = 9615;
	private View mView;
	private ListView mListView;
	private MetroDetailAdapter mMetroDetailAdapter;
	private MApiRequest mGetMetroStationRequest;
	/**
	 * mShop comes from the intent; mStation holds the last successful response.
	 */
	private DPObject mShop, mStation;
	private LatLng mMyPosition;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_metro_detail, container, false);
		initView();
		return mView;
	}
	
	private void initView(){
		Intent intent = getActivity().getIntent();
		mShop = (DPObject)intent.getParcelableExtra("shop");
		// Missing extras default to 0, in which case the request carries lat=0 and lng=0.
		mMyPosition = new LatLng(intent.getDoubleExtra("lat", 0), 
				intent.getDoubleExtra("lng", 0));
		// Both steps run before the request: the title needs mShop, and the adapter must exist
		// before the response arrives.
		initTitleBar();
		initListView();
		StringBuilder getMetroStationUrl = new StringBuilder();
		getMetroStationUrl.append(getString(R.string.host));
		// Builds host + getmetrostation.yp?lat=..&lng=..&stationuid=<SourceShopId>, with the
		// values appended unencoded.
		getMetroStationUrl.append("getmetrostation.yp")
		.append("?lat=").append("" + mMyPosition.latitude)
		.append("&lng=").append("" + mMyPosition.longitude)
		.append("&stationuid=")
		.append(mShop.getString("SourceShopId"));
		mGetMetroStationRequest = BasicMApiRequest.mapiGet(getMetroStationUrl.toString(), CacheType.DAILY);
		mapiService().exec(mGetMetroStationRequest, this);
	}
	
	private void initTitleBar(){
		TitleBar titleBar = ((NovaActivity)getActivity()).getTitleBar();
		titleBar.setTitle(mShop.getString("Name"));
		titleBar.setLeftView(new OnClickListener(){
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		// Both the left view and this right item finish the activity.
		titleBar.addRightViewItem("metro_detail", R.drawable.category_map, new OnClickListener(){
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

	private void initListView(){
		mListView = (ListView)mView.findViewById(R.id.content_list);
		mMetroDetailAdapter = new MetroDetailAdapter(getActivity());
		mListView.setAdapter(mMetroDetailAdapter);
	}
	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest mApiRequest, int count, int total) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// Matches by identity against the stored request. Clearing the field afterwards means a
		// repeated callback for the same request is ignored.
		if(req == mGetMetroStationRequest){
			mGetMetroStationRequest = null;
			if(resp.result() instanceof DPObject){
				mStation = (DPObject) resp.result();
				// Only the first element of the station array is used, so the result must hold at
				// least one. A result that is not a DPObject is dropped with no message.
				mMetroDetailAdapter.setData(mStation.getArray(METRO_STATIONS)[0]);
			}
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		if(req == mGetMetroStationRequest){
			mGetMetroStationRequest = null;
			Toast.makeText(getActivity(), getString(R.string.metro_detail_not_found), 
					Toast.LENGTH_SHORT).show();
		}
	}
}
