package com.dianping.am.base;

import android.view.View;
import android.view.ViewGroup;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list that loads itself page by page (pages from 0) through createRequest(): past the data it
 * shows a loading row, which asks for the next page, or the error row with a retry.
 */
public abstract class BasicLoadAdapter extends BasicAdapter implements MApiRequestHandler {

	protected List<DPObject> mData = new ArrayList<DPObject>();
	protected boolean mIsEnd;
	protected int mNextPage;
	protected String mErrorMsg;
	private MApiRequest mRequest;

	private MApiService mapiService() {
		return (MApiService) DPApplication.instance().getService("mapi");
	}

	/** The request for page getNextPage(). */
	public abstract MApiRequest createRequest();

	protected abstract View itemViewWithData(int position, View convertView, ViewGroup parent);

	protected boolean isPaging() {
		return true;
	}

	public int getNextPage() {
		return mNextPage;
	}

	public boolean isEnd() {
		return mIsEnd;
	}

	public void setIsEnd() {
		mIsEnd = true;
	}

	public void setData(DPObject[] data) {
		mData = new ArrayList<DPObject>(Arrays.asList(data));
		notifyDataSetChanged();
	}

	public void setErrorMsg(String msg) {
		mErrorMsg = msg;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size() + (mIsEnd ? 0 : 1);
	}

	@Override
	public Object getItem(int position) {
		if (position < mData.size())
			return mData.get(position);
		return mErrorMsg != null ? ERROR : LOADING;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		if (item == LOADING) {
			loadNewPage();
			return getLoadingView(parent, convertView);
		}
		if (item == ERROR) {
			return getFailedView(mErrorMsg, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mErrorMsg = null;
					loadNewPage();
					notifyDataSetChanged();
				}
			}, parent, convertView);
		}
		return itemViewWithData(position, convertView, parent);
	}

	/** Asks for the next page unless one is on its way, the list has ended or shows an error. */
	protected boolean loadNewPage() {
		if (mRequest != null || mIsEnd || mErrorMsg != null)
			return false;
		mRequest = createRequest();
		if (mRequest == null)
			return false;
		mapiService().exec(mRequest, this);
		return true;
	}

	public void cancelLoad() {
		if (mRequest != null)
			mapiService().abort(mRequest, this, true);
		mRequest = null;
	}

	/** Empties the list and loads it again from page 0. */
	public void reset() {
		cancelLoad();
		mData.clear();
		mIsEnd = false;
		mNextPage = 0;
		mErrorMsg = null;
		notifyDataSetChanged();
	}

	protected void appendDataToList(DPObject[] page) {
		mData.addAll(Arrays.asList(page));
	}

	/** A page: a DPObject[] or a record with its rows under List and the end flag IsEnd. */
	protected void appendData(DPObject result) {
		appendDataToList(result.getArray("List") == null ? new DPObject[0] : result.getArray("List"));
		mNextPage++;
		mIsEnd = !isPaging() || result.getBoolean("IsEnd");
		notifyDataSetChanged();
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		if (req != mRequest)
			return;
		mRequest = null;
		Object result = resp.result();
		if (result instanceof DPObject[]) {
			appendData(new DPObject().edit().putArray("List", (DPObject[]) result)
					.putBoolean("IsEnd", true).generate());
		} else if (result instanceof DPObject) {
			appendData((DPObject) result);
		} else {
			setErrorMsg(resp.message() == null ? "" : resp.message().content());
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		if (req != mRequest)
			return;
		mRequest = null;
		setErrorMsg(resp.message() == null ? "" : resp.message().content());
	}
}
