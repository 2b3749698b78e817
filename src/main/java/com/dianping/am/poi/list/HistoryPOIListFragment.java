/*
 * Lists the points of interest from the local history database and puts them on the map. The
 * adapter starts with no data and so reports a single LOADING row. Drawing that row calls
 * queryData, which runs DBHandlerTask; the task's result goes both to Adapter.setData and to
 * addItemsToMap. A CLEAR row always follows the loaded items. Tapping it, when it is not the only
 * row, asks for confirmation and then wipes both the database and the adapter. Because the data
 * goes back to null, the list shows the loading row again, which queries the emptied database.
 */
package com.dianping.am.poi.list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.am.base.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.util.Log;

import java.util.List;

public class HistoryPOIListFragment extends POIListMapFragment {

	private static final String LOG_TAG = HistoryPOIListFragment.class.getSimpleName();
	/**
	 * Created in onCreate and closed in onDestroy; it is read from the background task and cleared
	 * from reset.
	 */
	private HistoryPOIListDBHelper mDBHelper;
	/**
	 * The most recent query task, kept so that a new query can cancel one still running.
	 */
	private DBHandlerTask mTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.tip_history));
		mDBHelper = new HistoryPOIListDBHelper(getActivity());
	}
	
	@Override
	public void onDestroy() {
		mDBHelper.close();
		super.onDestroy();
	}
	
	@Override
	protected void setPreNextButton() {
		// History is a single unpaged list, so both the previous and next controls stay disabled.
		mPreGroup.setEnabled(false);
		mNextGroup.setEnabled(false);
	}
	
	@Override
	protected BasicAdapter creatAdapter() {
		return new Adapter();
	}
	
	private void queryData() {
		if (mTask != null) {
			// A cancelled AsyncTask does not reach onPostExecute, so only the newest query updates
			// the adapter and the map.
			mTask.cancel(true);
		}
		mTask = new DBHandlerTask();
		mTask.execute();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// CLEAR is matched by reference. It sits at position 0 only when the loaded list is empty,
		// and that row shows the "none" text instead of opening the dialog.
		if (parent.getItemAtPosition(position)==((Adapter) getAdapter()).CLEAR) {
			if (position!=0) {
				AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
				dlg.setTitle(getResources().getString(R.string.tip_prompt));
				dlg.setMessage(getResources().getString(R.string.prompt_history_clear));
				dlg.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.tip_confirm), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Adapter) getAdapter()).reset();
					}
				});
				dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.tip_cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dlg.show();
			}
		}else {
			// Every row that is not CLEAR, including POI rows, goes to the superclass handler.
			super.onItemClick(parent, view, position, id);
		}
	}
	
	/**
	 * Row layout: if data is null there is one row, LOADING. Otherwise there are data.size() POI
	 * rows plus a trailing CLEAR row. For example, 3 POIs give a count of 4, with CLEAR at
	 * position 3.
	 */
	class Adapter extends BasicAdapter{
		List<DPObject> data;
		/**
		 * A private sentinel, so no real list item can ever equal it.
		 */
		final Object CLEAR = new Object();
		
		public void setData(List<DPObject> d) {
			data = d;
			notifyDataSetChanged();
		}
		
		public void reset() {
			// The database is cleared first and the in-memory list second. Nulling data makes the
			// next render show LOADING and query again.
			mDBHelper.clear();
			if (data!=null) {
				data.clear();
			}
			data = null;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return data==null? 1 : data.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return data==null? LOADING:(position<data.size()? data.get(position) : 
				CLEAR);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			if (item == LOADING) {
				// Each time the loading row is drawn a fresh query starts. queryData cancels the
				// previous one, so repeated redraws do not stack results.
				queryData();
				return getLoadingView(parent, convertView);
			}else if (item==CLEAR) {
				TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(
						R.layout.list_item_simple_large, parent, false);
				// data is non-null here, because getItem returns CLEAR only when data exists.
				view.setText(data.size()>0? getResources().getString(R.string.tip_suggest_clear_histoy) : 
				getResources().getString(R.string.tip_explor_none) );
				return view;
			}
			// Loading and clear rows are different view types, so a recycled view is reused only
			// if it is a POIListItemView. It is then bound using the origin's OffsetLat/OffsetLng,
			// with the category icon hidden.
			if (convertView==null || !(convertView instanceof POIListItemView)) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_poi_list, parent, false);
			}
			((POIListItemView) convertView).setData((DPObject) getItem(position), mFrom.getDouble("OffsetLat"), mFrom.getDouble("OffsetLng"), false);
			return convertView;
		}
		
	}

	/**
	 * Runs the database query off the main thread and applies the result on the main thread in
	 * onPostExecute.
	 */
	class DBHandlerTask extends AsyncTask<Integer, Void, List<DPObject>> {

		@Override
		protected List<DPObject> doInBackground(Integer... params) {
			return mDBHelper.query();
		}
		
		@Override
		protected void onPostExecute(List<DPObject> result) {
			// A null result leaves the adapter and the map unchanged and only logs a warning.
			if (result!=null) {
				((Adapter)getAdapter()).setData(result);
				addItemsToMap(result.toArray(new DPObject[result.size()]));
				Log.i(LOG_TAG, "query history pois from db success with count:" + result.size());
			}else {
				Log.w(LOG_TAG, "query history pois from db failed");
			}
		}
	}
}
