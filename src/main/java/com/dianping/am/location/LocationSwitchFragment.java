/*
 * Lets the user choose an address and returns it to the calling activity as "name", "lat" and
 * "lng" extras, then finishes. Choices come from keyword suggestions, history entries, the
 * device-location row, or a map-picking screen that is opened by URL and read back in
 * onActivityResult. A location listener, registered in onViewCreated and removed in onDestroy,
 * keeps the my-location row title and the adapter's reference coordinates current. History,
 * my-location and map choices are saved to history as name, lat and lng joined by HISTORY_SPLIT; a
 * keyword suggestion instead returns that string from onSuggestionItemClick.
 */
package com.dianping.am.location;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dianping.am.R;
import com.dianping.am.app.AMFragment;
import com.dianping.am.location.suggestion.LocationSuggestionAdapter;
import com.dianping.am.location.suggestion.MyLocationListItem;
import com.dianping.am.suggestion.SuggestionView;
import com.dianping.archive.DPObject;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;

public class LocationSwitchFragment extends AMFragment implements
		SuggestionView.OnSuggestionItemClickListener, TextWatcher, LocationListener {

	/**
	 * Ties the map screen's result to the check in onActivityResult.
	 */
	private final static int REQUEST_CODE_SEL_POS_ON_MAP = 1;

	private SuggestionView mSuggestionView;
	private EditText mSearchView;
	private LocationSuggestionAdapter mSuggestionAdapter;
	/**
	 * The selected location passed in by the caller; when present it takes precedence over
	 * mMyLocation as the map's start point.
	 */
	private DPObject mSelLocation;

	private DPObject mMyLocation;
	/**
	 * Row supplied by the adapter that shows the device address or a status prompt; many callbacks
	 * set its title, so it must exist before the listener is registered.
	 */
	private MyLocationListItem mMyLocationListItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.tip_location_changed));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_location_switch, container,
				false);

		mSearchView = (EditText) v.findViewById(R.id.searchView);
		mSuggestionView = (SuggestionView) v
				.findViewById(R.id.layout_location_suggestion);

		return v;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mSearchView.addTextChangedListener(this);
		mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					statisticsEvent("address", "address_search", "", 0);
				}
			}
		});
		
		mSuggestionAdapter = new LocationSuggestionAdapter(getActivity());
		mMyLocationListItem = mSuggestionAdapter.getMyLocationItemView();
		mSuggestionView.setAdapter(mSuggestionAdapter);
		mSuggestionView.setOnSuggestionItemClickListener(this);
		mSuggestionView.showHistory();

		mSelLocation = (DPObject) getActivity().getIntent().getParcelableExtra(
				"selLocation");
		// Seeds the adapter with the caller's coordinates; a later location fix overwrites them in
		// onLocationChanged.
		if (mSelLocation != null) {
			mSuggestionAdapter.setLocation(mSelLocation.getDouble("OffsetLat"),
					mSelLocation.getDouble("OffsetLng"));
		}

		locationService().addListener(this);
		if (locationService().hasLocation()) {
			mMyLocation = locationService().location();
			mMyLocationListItem.setTitle(mMyLocation.getString("Address"));
		}
		else if(locationService().status() == LocationService.STATUS_LOCATING) {
			mMyLocationListItem.setTitle(getString(R.string.prompt_location_now));
		}
		else {
			mMyLocationListItem.setTitle(getString(R.string.prompt_location_unenable));
		}
		
		mMyLocationListItem.setOnRefreshListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh is skipped while a fix is already in progress, but the event is logged
				// either way.
				if(locationService().status() != LocationService.STATUS_LOCATING) {
					locationService().refresh();
				}
				statisticsEvent("address", "address_locate_refresh", "", 0);
			}
		});
	}

	@Override
	public void onDestroy() {
		locationService().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Trimmed, so "  cafe " searches "cafe", and whitespace-only input gives an empty keyword.
		mSuggestionAdapter.setKeyword(s.toString().trim());
	}

	@Override
	public String onSuggestionItemClick(final Object suggestion) {
		// Suggestions that are not DPObjects return an empty string and leave the screen open.
		String history = "";
		if (suggestion instanceof DPObject) {
			String address = ((DPObject) suggestion).getString("Name");
			// Suggestions carry "lat"/"lng", not the OffsetLat/OffsetLng keys that location
			// objects use; no "ismylocation" extra is added on this path.
			double lat = ((DPObject) suggestion).getDouble("lat");
			double lng = ((DPObject) suggestion).getDouble("lng");
			Intent data = new Intent();
			data.putExtra("name", address);
			data.putExtra("lat", lat);
			data.putExtra("lng", lng);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
			statisticsEvent("address", "address_submit", "keyword", 0);
			// For example, name "A", lat 31.2 and lng 121.4 give "A", "31.2" and "121.4" joined by
			// HISTORY_SPLIT, using Double's default string form.
			history = address + LocationSuggestionAdapter.HISTORY_SPLIT + lat + LocationSuggestionAdapter.HISTORY_SPLIT + lng;
		}
		return history;
	}

	@Override
	public void onHistoryItemClick(final String history) {
		// "mylocation" is the history value of the device-location row.
		if("mylocation".equals(history)) {
			if(mMyLocation != null) {
				finishWithResult(mMyLocation.getString("Address"), mMyLocation.getDouble("OffsetLat"), mMyLocation.getDouble("OffsetLng"), true);
				statisticsEvent("address", "address_submit", "locate", 0);
			}
			else {
				// Without a fix the screen stays open and only the prompt is shown.
				Toast.makeText(getActivity(), getResources().getString(R.string.prompt_location_now), Toast.LENGTH_SHORT).show();
			}
		}
		else {
			// history entries are "name<split>lat<split>lng"
			String[] vals = history.split(LocationSuggestionAdapter.HISTORY_SPLIT);
			// String.split treats HISTORY_SPLIT as a regex. An entry whose name contains the
			// separator yields more than three parts and is ignored, and a non-numeric coordinate
			// makes Double.valueOf throw.
			if(vals.length == 3) {
				finishWithResult(vals[0], Double.valueOf(vals[1]), Double.valueOf(vals[2]), false);
				statisticsEvent("address", "address_submit", "history", 0);
			}
		}
	}
	
	private void finishWithResult(String address, double lat, double lng, boolean isMyLocation) {
		// The choice is written to history before the result is set and the activity finishes.
		mSuggestionAdapter.getProvider().saveToHistory(address + LocationSuggestionAdapter.HISTORY_SPLIT + lat + LocationSuggestionAdapter.HISTORY_SPLIT + lng);
	    Intent data = new Intent();
		data.putExtra("name", address);
		data.putExtra("lat", Double.valueOf(lat));
		data.putExtra("lng", Double.valueOf(lng));
		data.putExtra("ismylocation", isMyLocation);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	@Override
	public void onClearHistoryClick() {
		statisticsEvent("address", "address_history_delete", "", 0);
	}

	@Override
	public boolean isNeedConfirmWhenClearHistory() {
		return true;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// The title also serves as the item's identity in onOptionsItemSelected, so both literals
		// must match.
		menu.add("地图选点").setIcon(R.drawable.ic_action_map)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if ("地图选点".equals(item.getTitle())) {
			// The query begins "?&", and each parameter is still readable by name with
			// getQueryParameter.
			String url = "dplocal://customlocation?";
			DPObject defaultLoc;
			if (mSelLocation != null) {
				defaultLoc = mSelLocation;
			} else {
				defaultLoc = mMyLocation;
			}

			// The address is encoded so spaces or '&' cannot break the query; the coordinates are
			// plain decimal numbers.
			if (defaultLoc != null) {
				url += "&fromlat="
						+ defaultLoc.getDouble("OffsetLat")
						+ "&fromlng="
						+ defaultLoc.getDouble("OffsetLng")
						+ "&fromaddress="
						+ Uri.encode(defaultLoc.getString("Address"))
						+ "&action=sellocation";
			} else {
				// Fixed fallback coordinates with no fromaddress, so the map screen receives a
				// null address.
				url += "&fromlat=31.290287&fromlng=121.481323"
						+ "&action=sellocation";
			}
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivityForResult(i, REQUEST_CODE_SEL_POS_ON_MAP);
			statisticsEvent("address", "address_switch", "", 0);
		}
		// The base class is called for every item, including the map one.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_SEL_POS_ON_MAP) {
			// A missing lat or lng extra becomes 0.0 in the history string.
			String keyWord = data.getStringExtra("name")
					+ LocationSuggestionAdapter.HISTORY_SPLIT + data.getDoubleExtra("lat", 0)
					+ LocationSuggestionAdapter.HISTORY_SPLIT + data.getDoubleExtra("lng", 0);
			mSuggestionAdapter.getProvider().saveToHistory(keyWord);
			// The map screen's intent is passed through unchanged as this screen's result.
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}

	@Override
	public void onLocationChanged(LocationService sender) {
		if(sender.hasLocation()) {
			mMyLocation = sender.location();
			mMyLocationListItem.setTitle(mMyLocation.getString("Address"));
			// Moves the adapter's reference point to the device position, replacing the
			// selLocation seed.
			mSuggestionAdapter.setLocation(mMyLocation.getDouble("OffsetLat"), mMyLocation.getDouble("OffsetLng"));
		}
		else if(sender.status() == LocationService.STATUS_LOCATING) {
			mMyLocationListItem.setTitle(getString(R.string.prompt_location_now));
		}
		else {
			mMyLocationListItem.setTitle(getString(R.string.prompt_location_unenable));
		}
	}
}
