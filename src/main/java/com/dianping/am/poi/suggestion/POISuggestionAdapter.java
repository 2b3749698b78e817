/*
 * Supplies the point-of-interest version of the suggestion list. It plugs a POISuggestionProvider
 * into the shared adapter, binds each row to a SuggestionItemView, and passes the user's
 * coordinates on to that provider.
 */
package com.dianping.am.poi.suggestion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.am.R;
import com.dianping.am.suggestion.SuggestionAdapter;
import com.dianping.am.suggestion.SuggestionItemView;
import com.dianping.am.suggestion.SuggestionProvider;
import com.dianping.archive.DPObject;

public class POISuggestionAdapter extends SuggestionAdapter {

	private Context mContext;

	public POISuggestionAdapter(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected SuggestionProvider creatProvider() {
		// This runs from the base constructor before mContext below is assigned, so it must not
		// touch this class's fields.
		return new POISuggestionProvider();
	}

	@Override
	protected View itemViewWithData(int position, View convertView,
			ViewGroup parent) {
		View ret = convertView;
		// The inflated layout's root must be a SuggestionItemView, or the casts below throw
		// ClassCastException.
		if (ret == null || !(ret instanceof SuggestionItemView)) {
			ret = LayoutInflater.from(mContext).inflate(
					R.layout.list_item_poi_suggestion, parent, false);
		}
		Object item = getItem(position);
		// A search result shows its keyword, then its count joined to the tip text, e.g. Count 12
		// gives "12" followed by the tip. Plain strings (history entries, the CLEAR and
		// EMPTY_HISTORY rows) get no second line.
		if (item instanceof DPObject) {
			((SuggestionItemView) ret).setSuggestion(
					((DPObject) item).getString("Keyword"),
					((DPObject) item).getInt("Count") + mContext.getString(R.string.tip_suggest_result));
		} else if (item instanceof String) {
			((SuggestionItemView) ret).setSuggestion((String) item, null);
		}
		return ret;
	}

	public void setLocation(double lat, double lng) {
		POISuggestionProvider provider = (POISuggestionProvider) getProvider();
		provider.setLocation(lat, lng);
	}
}
