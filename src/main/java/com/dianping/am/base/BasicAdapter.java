/*
 * Base list adapter offering reusable loading, error and empty-message rows to subclasses. Each
 * row kind is marked by setting one of the shared sentinel objects as the view's tag. A recycled
 * convertView is reused only when its tag is that same object; otherwise a fresh row is inflated.
 */
package com.dianping.am.base;

import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dianping.am.R;

public abstract class BasicAdapter extends BaseAdapter {

	/**
	 * Sentinels compared by identity (==), never by value.
	 */
	public static final Object LOADING = new Object(), ERROR = new Object(), HEAD = new Object(),
			EMPTY = new Object(), LAST_EXTRA = new Object();

	protected View getLoadingView(ViewGroup parent, View convertView) {
		View view = null;

		if (convertView != null && convertView.getTag() == LOADING) {
			view = convertView;
		}
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading, parent, false);
			view.setTag(LOADING);
		}
		return view;
	}

	protected View getFailedView(String msg, View.OnClickListener retry, ViewGroup parent, View convertView) {
		View v = null;
		if (convertView != null && convertView.getTag() == ERROR) {
			v = convertView;
		}
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_error, parent, false);
			v.setTag(ERROR);
		}
		((TextView) v.findViewById(android.R.id.text1)).setText(msg);
		View rv = v.findViewById(R.id.btn_retry);
		// A null retry listener hides the button, and setOnClickListener(null) also clears any
		// listener left on a recycled row.
		rv.setVisibility(retry == null ? View.GONE : View.VISIBLE);
		rv.setOnClickListener(retry);
		// Focus moves to the retry button each time the row is bound.
		rv.requestFocus();
		return v;
	}

	/**
	 * 返回空列表提示view，emptyMsg为空时显示defMsg
	 */
	protected TextView getEmptyView(String emptyMsg, String defMsg, ViewGroup parent, View convertView) {
		TextView emptyTV = null;
		if (convertView != null && convertView.getTag() == EMPTY) {
			emptyTV = (TextView) convertView;
		}
		if (emptyTV == null) {
			emptyTV = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple_18,
					parent, false);
			emptyTV.setTag(EMPTY);
			// Set only when the row is first inflated, so links in the HTML message are clickable.
			emptyTV.setMovementMethod(LinkMovementMethod.getInstance());
		}
		// emptyMsg wins when non-empty, else defMsg; when both are empty the text is left as is,
		// so a recycled row keeps its earlier message.
		if (TextUtils.isEmpty(emptyMsg)) {
			if (!TextUtils.isEmpty(defMsg)) {
				emptyTV.setText(Html.fromHtml(defMsg));
			}
		} else {
			emptyTV.setText(Html.fromHtml(emptyMsg));
		}
		return emptyTV;
	}
}
