/*
 * Runs one suggestion request at a time through the app's MApi service and reports each outcome to
 * a single listener. It also keeps per-subclass search history in shared preferences as one joined
 * string. Starting a search aborts any request still in flight. A finished request counts as
 * success only when its result is a DPObject array; otherwise the response message text is passed
 * on as a failure.
 */
package com.dianping.am.suggestion;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class SuggestionProvider implements MApiRequestHandler {

	public interface OnDataChangedListener {
		void onDataChanged(Object result, boolean succ);
	}

	private static final String LOG_TAG = SuggestionProvider.class.getSimpleName();
	private static final String SPLIT = "IAMSPLIT";
	private static final int LIMIT = 25;
	protected OnDataChangedListener mListener;
	protected MApiRequest mReq;
	protected MApiService mMapiService = DPApplication.instance().mapiService();
	protected SharedPreferences mPreferences = DPApplication.instance()
			.getSharedPreferences(DPApplication.instance().getPackageName(), Context.MODE_PRIVATE);

	public void startSearch(String keyword) {
		// A null keyword is ignored and leaves any running request untouched.
		if (keyword != null) {
			Log.i(LOG_TAG, "start search suggetion with keyword:" + keyword);
			if (mReq != null) {
				mMapiService.abort(mReq, this, true);
			}
			// If creatRequest returns null, mReq stays null, so later cancels have nothing to
			// abort.
			mReq = creatRequest(keyword);
			if (mReq != null) {
				mMapiService.exec(mReq, this);
			} else {
				Log.e(LOG_TAG, "can't start search because 'creatRequest' failed");
			}
		}
	}

	public void cancelSearch() {
		if (mReq != null) {
			mMapiService.abort(mReq, this, true);
		}
	}

	protected abstract MApiRequest creatRequest(String keyword);

	protected abstract String historyCacheName();

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int progress, int max) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// Only DPObject[] counts as success, and SuggestionAdapter casts the data to that type on
		// success.
		if (resp.result() instanceof DPObject[]) {
			if (mListener != null) {
				mListener.onDataChanged(resp.result(), true);
			}
		} else {
			if (mListener != null) {
				mListener.onDataChanged(resp.message().content(), false);
			}
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		if (mListener != null) {
			mListener.onDataChanged(resp.message().content(), false);
		}
	}

	public void setOnDataChangedListener(OnDataChangedListener listener) {
		mListener = listener;
	}

	public boolean saveToHistory(String keyword) {
		if (!TextUtils.isEmpty(keyword)) {
			String stored = mPreferences.getString(historyCacheName(), "");
			// Entries are joined by the decimal text of SPLIT's hash code, not by SPLIT itself,
			// and readFromHistory must split on the same text.
			String split = String.valueOf(SPLIT.hashCode());
			// An empty store splits into one empty entry, so the first save writes the keyword
			// plus a trailing separator, which the split in readFromHistory drops again.
			String[] items = stored.split(split);
			// newest keyword first, older entries follow without duplicates
			List<String> list = new ArrayList<String>();
			list.add(keyword);
			for (int i = 0; i < items.length; i++) {
				if (!keyword.equals(items[i])) {
					list.add(items[i]);
				}
				// The break comes after index LIMIT is handled, so up to 26 old entries follow the
				// new keyword, 27 in all.
				if (i >= LIMIT) {
					break;
				}
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				sb.append(list.get(i));
				if (i < list.size() - 1) {
					sb.append(split);
				}
			}
			// commit writes synchronously and returns whether the write succeeded.
			return mPreferences.edit()
					.putString(historyCacheName(), sb.toString()).commit();
		} else {
			return false;
		}
	}

	public String[] readFromHistory() {
		String stored = mPreferences.getString(historyCacheName(), "");
		return TextUtils.isEmpty(stored) ? null : stored.split(String
				.valueOf(SPLIT.hashCode()));
	}

	public boolean clearHistory() {
		return mPreferences.edit().remove(historyCacheName()).commit();
	}
}
