/*
 * Lets the user pick an address from a list that starts as the saved history, turns into search
 * results while a keyword is typed, and goes back to history when the box is emptied. showRows
 * fills mItems and mAdapter together, so a row position indexes both, and onItemClick uses that
 * position to tell a found place from the clear row or a history entry. Every path that ends with
 * a choice goes through finishWithResult. It saves the entry in the history format before
 * returning it, so history rows can later be split back into name, lat and lng.
 */
package com.dianping.am.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.am.R;
import com.dianping.am.location.suggestion.LocationSuggestionProvider;
import com.dianping.am.suggestion.SuggestionAdapter;
import com.dianping.am.suggestion.SuggestionProvider;
import com.dianping.app.NovaActivity;
import com.dianping.archive.DPObject;
import com.dianping.locationservice.LocationService;
import com.dianping.model.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * dpam://customlocationlist: choose a location by hand. Rows: my location, the places chosen
 * before, or the places found for the typed keyword (searchplaces.yp, then searchgeolocation.yp);
 * "地图选点" picks a point on the map (dpam://customlocationmapbar). Returns RESULT_OK with
 * "address" (String), "lat", "lng" (doubles); each choice is kept in the history.
 */
public class CustomLocationListActivity extends NovaActivity implements TextWatcher,
        AdapterView.OnItemClickListener, SuggestionProvider.OnDataChangedListener, View.OnClickListener {

    /**
     * Matches the map picker's answer in onActivityResult.
     */
    private static final int REQ_CODE_SELECT_ON_MAP = 1;
    /** The separator of a history entry "name S lat S lng", as am.location's suggestion adapter has it. */
    private static final String HISTORY_SPLIT = String.valueOf("I_AM_HISTORY_SPLIT".hashCode());

    /**
     * Runs keyword searches and owns the history; results come back through onDataChanged once the
     * listener is set in onCreate.
     */
    private final LocationSuggestionProvider mProvider = new LocationSuggestionProvider();
    /** What each row stands for: a history entry (String) or a found place (DPObject). */
    private final List<Object> mItems = new ArrayList<Object>();
    /**
     * Labels shown in the list, kept index-aligned with mItems; a trailing loading or message row
     * has no mItems entry, which is why onItemClick ignores positions past mItems.
     */
    private ArrayAdapter<String> mAdapter;
    private TextView mMyLocationText;
    private EditText mSearchEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customloction_list);
        setTitle(getString(R.string.tip_location_changed));
        mMyLocationText = (TextView) findViewById(R.id.location_text);
        findViewById(R.id.location_layout).setOnClickListener(this);
        findViewById(R.id.edit_location_btn).setOnClickListener(this);
        mSearchEdit = (EditText) findViewById(R.id.search_edit);
        mSearchEdit.addTextChangedListener(this);
        mAdapter = new ArrayAdapter<String>(this, R.layout.list_item_simple);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        mProvider.setOnDataChangedListener(this);
        // Called directly with the service as sender so the my-location row is filled once at
        // start, before any location update arrives.
        onLocationChanged(locationService());
        // The search box is empty at start, so the first list is the history.
        showRows(mProvider.readFromHistory());
    }

    @Override
    protected void onDestroy() {
        // Stops any search still running before the activity goes away.
        mProvider.cancelSearch();
        super.onDestroy();
    }

    /**
     * Three states: a known location shows its address and also gives the provider its offset
     * coordinates for nearby searches; otherwise the row says locating or unavailable, depending
     * on the service status.
     */
    @Override
    public void onLocationChanged(LocationService sender) {
        Location location = location();
        if (location != null) {
            mMyLocationText.setText(location.address());
            mProvider.setLocation(location.offsetLatitude(), location.offsetLongitude());
        } else if (sender.status() == LocationService.STATUS_LOCATING) {
            mMyLocationText.setText(R.string.prompt_location_now);
        } else {
            mMyLocationText.setText(R.string.prompt_location_unenable);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.location_layout) {
            Location location = location();
            if (location != null) {
                finishWithResult(location.address(), location.offsetLatitude(), location.offsetLongitude());
            } else {
                // With no location, the toast repeats whichever status text the row currently
                // shows.
                Toast.makeText(this, mMyLocationText.getText(), Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.edit_location_btn) {
            statisticsEvent("address", "address_switch", "", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://customlocationmapbar"));
            startActivityForResult(intent, REQ_CODE_SELECT_ON_MAP);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_SELECT_ON_MAP && resultCode == RESULT_OK) {
            // The map picker returns the address under "addressStr"; it is passed on under
            // "address", and a missing lat or lng becomes 0.
            finishWithResult(data.getStringExtra("addressStr"), data.getDoubleExtra("lat", 0),
                    data.getDoubleExtra("lng", 0));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed, so input made only of spaces counts as empty and brings the history back.
        String keyword = s.toString().trim();
        if (keyword.length() == 0) {
            mProvider.cancelSearch();
            showRows(mProvider.readFromHistory());
        } else {
            // The loading row is added to the adapter only, so tapping it does nothing.
            showRows(null);
            mAdapter.add(getString(R.string.tip_loading));
            mProvider.startSearch(keyword);
        }
    }

    @Override
    public void onDataChanged(Object result, boolean succ) {
        // On success the result is read as DPObject[]; on failure no rows are shown and the result
        // is read as a message string.
        showRows(succ ? (DPObject[]) result : null);
        if (!succ || mItems.isEmpty()) {
            // A message row is added when nothing was found or the search failed: EMPTY_RESULT on
            // success with no places, or on failure the server text, falling back to EMPTY_RESULT
            // when that text is empty.
            mAdapter.add(succ || TextUtils.isEmpty((String) result) ? SuggestionAdapter.EMPTY_RESULT : (String) result);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= mItems.size()) {
            return;
        }
        Object item = mItems.get(position);
        if (item instanceof DPObject) {
            DPObject place = (DPObject) item;
            statisticsEvent("address", "address_submit", "keyword", 0);
            finishWithResult(place.getString("Name"), place.getDouble("lat"), place.getDouble("lng"));
        } else if (item == SuggestionAdapter.CLEAR) {
            new AlertDialog.Builder(this).setMessage(SuggestionAdapter.CLEAR)
                    .setPositiveButton(R.string.tip_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mProvider.clearHistory();
                            // Empties the list entirely, clear row included.
                            showRows(null);
                        }
                    }).setNegativeButton(R.string.tip_cancel, null).show();
        } else {
            // A history entry must split into exactly three parts; a name that itself contains the
            // separator gives more parts, and the tap is ignored.
            String[] vals = ((String) item).split(HISTORY_SPLIT);
            if (vals.length == 3) {
                statisticsEvent("address", "address_submit", "history", 0);
                finishWithResult(vals[0], Double.valueOf(vals[1]), Double.valueOf(vals[2]));
            }
        }
    }

    /** Shows history entries (String[]) or found places (DPObject[]); null shows nothing. */
    private void showRows(Object[] rows) {
        mItems.clear();
        mAdapter.clear();
        if (rows == null) {
            return;
        }
        // A place's label is Name, then two spaces and Vicinity when present (Name "A", Vicinity
        // "B" gives "A  B"); a history entry's label is its name part.
        for (Object row : rows) {
            mItems.add(row);
            if (row instanceof DPObject) {
                String vicinity = ((DPObject) row).getString("Vicinity");
                mAdapter.add(((DPObject) row).getString("Name") + (TextUtils.isEmpty(vicinity) ? "" : "  " + vicinity));
            } else {
                mAdapter.add(((String) row).split(HISTORY_SPLIT)[0]);
            }
        }
        // Only history lists get the trailing clear row, so even an empty history shows that one
        // row.
        if (rows instanceof String[]) {
            mItems.add(SuggestionAdapter.CLEAR);
            mAdapter.add(SuggestionAdapter.CLEAR);
        }
    }

    /** Keeps the choice in the history and returns it to the caller. */
    private void finishWithResult(String address, double lat, double lng) {
        // For example, address "X", lat 31.2 and lng 121.4 are stored as "X", separator, "31.2",
        // separator, "121.4".
        mProvider.saveToHistory(address + HISTORY_SPLIT + lat + HISTORY_SPLIT + lng);
        Intent data = new Intent();
        data.putExtra("address", address);
        data.putExtra("lat", lat);
        data.putExtra("lng", lng);
        setResult(RESULT_OK, data);
        finish();
    }
}
