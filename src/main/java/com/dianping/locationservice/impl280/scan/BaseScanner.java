package com.dianping.locationservice.impl280.scan;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A scan pass starts with an empty result list and no error; the subclass fills one or the other.
 */
public abstract class BaseScanner<T> implements Scanner {

	protected final Context mContext;

	protected String mErrorMsg;

	protected final List<T> mResultList = new ArrayList<T>();

	public BaseScanner(Context context) {
		mContext = context;
	}

	@Override
	public void scan() {
		mErrorMsg = null;
		mResultList.clear();
		onStartScan();
	}

	protected abstract void onStartScan();

}
