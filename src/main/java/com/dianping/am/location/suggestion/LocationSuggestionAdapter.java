/*
 * Adapts location suggestions for a list, with an extra fixed my-location row in front of the base
 * adapter's items when mType is 1. In that mode getCount, getItem and getView all shift by one, so
 * the extra row is position 0 and base item n appears at position n + 1. Rows are filled either
 * from place objects (Name and Vicinity) or from history strings cut at HISTORY_SPLIT. setLocation
 * passes coordinates to the provider made by creatProvider.
 */
package com.dianping.am.location.suggestion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.am.R;
import com.dianping.am.suggestion.SuggestionAdapter;
import com.dianping.am.suggestion.SuggestionItemView;
import com.dianping.am.suggestion.SuggestionProvider;
import com.dianping.archive.DPObject;

public class LocationSuggestionAdapter extends SuggestionAdapter {
    /**
     * The separator is the decimal text of a string's hash code; history strings are split on it,
     * and only the part before the first separator is shown.
     */
    public static final String HISTORY_SPLIT = String.valueOf("I_AM_HISTORY_SPLIT".hashCode());
    /**
     * Sentinel returned by getItem for the my-location row; callers can only recognise it by
     * reference.
     */
    public static final Object MY_LOCATION = new Object();

    private MyLocationListItem mMyLocationItemView;

    /**
     * @return the myLocationItemView
     */
    public MyLocationListItem getMyLocationItemView() {
        return mMyLocationItemView;
    }

    public LocationSuggestionAdapter(Context context) {
        super(context);
        // Inflated once with no parent, so position 0 gets this same view instance every time.
        mMyLocationItemView = (MyLocationListItem) LayoutInflater.from(mContext)
                .inflate(R.layout.list_item_my_location, null, false);
    }

    @Override
    protected SuggestionProvider creatProvider() {
        return new LocationSuggestionProvider();
    }

    @Override
    protected View itemViewWithData(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view that is not a SuggestionItemView is replaced, because the casts below
        // need one.
        if (view == null || !(view instanceof SuggestionItemView)) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_location_suggestion, parent, false);
        }

        Object data = getItem(position);
        if (data instanceof DPObject) {
            ((SuggestionItemView) view).setSuggestion(((DPObject) data).getString("Name"), ((DPObject) data)
                    .getString("Vicinity"));

        } else if (data instanceof String) {
            String[] history = ((String) data).split(HISTORY_SPLIT);
            // split drops trailing empty parts, so a string made only of separators gives an empty
            // array.
            if (history.length > 0) {
                ((SuggestionItemView) view).setSuggestion(history[0], null);
            }
        }

        return view;
    }

    @Override
    public Object getItem(int position) {
        // In suggestion mode the first row is the "my location" entry
        if (mType == 1) {
            if (position == 0) {
                return MY_LOCATION;
            } else {
                // Base items shift down by one; for example, position 3 maps to base item 2.
                return super.getItem(position - 1);
            }
        } else {
            return super.getItem(position);
        }
    }

    @Override
    public int getCount() {
        if (mType == 1) {
            return super.getCount() + 1;
        } else {
            return super.getCount();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row 0 skips super.getView and ignores convertView.
        if (mType == 1 && position == 0) {
            return mMyLocationItemView;
        }
        return super.getView(position, convertView, parent);
    }

    public void setLocation(double lat, double lng){
    	// The cast expects getProvider to return the object built by creatProvider.
    	LocationSuggestionProvider prov=(LocationSuggestionProvider)getProvider();
    	prov.setLocation(lat, lng);
    }
}
