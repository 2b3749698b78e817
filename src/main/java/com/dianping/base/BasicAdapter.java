/*
 * Supplies reusable placeholder rows for a list: a loading row, an error row with an optional
 * retry button, and an empty-state text row. Each helper reuses convertView only when its tag is
 * the matching sentinel object, and otherwise inflates a new row and tags it, so one state's row
 * is never reused for another.
 */
package com.dianping.base;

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
     * Distinct sentinels compared by reference; the helpers tag rows with LOADING, ERROR and EMPTY
     * to recognise which rows they can recycle.
     */
    public static final Object LOADING = new Object();
    public static final Object ERROR = new Object();
    public static final Object HEAD = new Object();
    public static final Object EMPTY = new Object();
    public static final Object LAST_EXTRA = new Object();
    
	protected View getLoadingView(ViewGroup parent, View convertView)
	{
	    View listviewitem = null;
	    // A row tagged with anything else, such as an ordinary data row, falls through to a fresh
	    // inflate.
	    if (convertView != null && convertView.getTag() == LOADING) {
	    	listviewitem = convertView;
	    }
	    if (listviewitem == null) { 
		    listviewitem = LayoutInflater.from(parent.getContext())
		        .inflate(R.layout.list_item_loading, parent, false);
		    listviewitem.setTag(LOADING);
	    }
	    return listviewitem;
	}
	
    protected View getFailedView(String msg, View.OnClickListener retry, ViewGroup parent, View convertView)
    {
        View listviewitem = null;

        if (convertView != null && convertView.getTag() == ERROR){
        	listviewitem = convertView;
        }
        if (listviewitem == null) {
            listviewitem = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_error, parent, false);
            listviewitem.setTag(ERROR);
        }
        ((TextView) listviewitem.findViewById(android.R.id.text1)).setText(msg);
        View retryButton = listviewitem.findViewById(R.id.btn_retry);
        // A null retry hides the button, and passing it on clears any listener left on a recycled
        // row.
        retryButton.setVisibility(retry == null ? View.GONE : View.VISIBLE);
        retryButton.setOnClickListener(retry);
        retryButton.requestFocus();
        return listviewitem;
    }
    
    protected TextView getEmptyView(String emptyMsg, String defMsg, ViewGroup parent, View convertView)
    {
    	TextView emptyTV = null;
        if (convertView != null && convertView.getTag() == EMPTY) {
            emptyTV = (TextView) convertView;
        }
        if (emptyTV == null) { 
            emptyTV = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_simple_18, parent, false);
            emptyTV.setTag(EMPTY);
            // Set only at inflation, so links in the HTML text respond to taps.
            emptyTV.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // emptyMsg wins; with both empty the row keeps its previous text.
        if (TextUtils.isEmpty(emptyMsg))
            {if(!TextUtils.isEmpty(defMsg))
                emptyTV.setText(Html.fromHtml(defMsg));
            }
        else
            emptyTV.setText(Html.fromHtml(emptyMsg));
        return emptyTV;
    }
}
