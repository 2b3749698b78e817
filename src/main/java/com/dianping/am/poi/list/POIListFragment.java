/*
 * Base list screen for points of interest. It reads the origin POI ("from") and an optional title
 * from the launching intent. Between onResume and onStop it listens to the orientation sensor and
 * forwards each heading to all attached POI rows through
 * POIListItemView.dispatchOrientationChanged. Tapping a POI row opens its detail screen, passing
 * along both the POI and the origin. The inner POIListAdapter builds on the paged load adapter and
 * adds an "add POI" row once the end has been reached.
 */
package com.dianping.am.poi.list;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dianping.am.R;
import com.dianping.am.app.AMListFragment;
import com.dianping.am.base.BasicLoadAdapter;
import com.dianping.archive.DPObject;

@Deprecated
public abstract class POIListFragment extends AMListFragment implements SensorEventListener, AdapterView.OnItemClickListener {
	/**
	 * The origin POI. Rows read its OffsetLat/OffsetLng to measure distance and bearing, and it is
	 * forwarded to the detail screen.
	 */
	protected DPObject mFrom;
	private SensorManager mSensorManager;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getActivity().getIntent();
		mFrom = (DPObject) intent.getParcelableExtra("from");
		Uri uri = intent.getData();
		// The title is set only when the activity was started with a data URI, taken from that
		// URI's "title" query parameter.
		if (uri!=null) {
			setTitle(uri.getQueryParameter("title"));
		}
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemClickListener(this);
	}
	
	public void onResume() {
		super.onResume();
		// The registration made here is undone in onStop.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public void onStop() {
		mSensorManager.unregisterListener(this);
		super.onStop();
	}
	
	public void onSensorChanged(SensorEvent event) {
		final int sensorType = event.sensor.getType();
		switch (sensorType) {
		case Sensor.TYPE_ORIENTATION:
			// For TYPE_ORIENTATION, values[0] is the azimuth in degrees, with 0 meaning north.
			float degree = event.values[0];
			POIListItemView.dispatchOrientationChanged(degree);
			break;

		default:
			break;
		}
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(getString(R.string.tip_model_map)).setIcon(R.drawable.ic_action_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(getString(R.string.tip_poi_add)).setIcon(R.drawable.ic_action_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object item = parent.getItemAtPosition(position);
		// Only real POI rows open the detail screen; sentinel rows such as ADD_POI are ignored
		// here.
		if (item instanceof DPObject) {
			// The poiinfo URI selects the detail screen, and the origin goes with it so distances
			// stay relative to the same point.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dplocal://poiinfo"));
			intent.putExtra("poi", (DPObject)item);
			intent.putExtra("from", mFrom);
			startActivity(intent);
		}
	}
	
	/**
	 * Adds one row after all pages are loaded (mIsEnd). When at least one item exists, that last
	 * row is ADD_POI and is drawn with its own layout.
	 */
	abstract class POIListAdapter extends BasicLoadAdapter{
		
		public final Object ADD_POI = new Object();
		
		@Override
		public int getCount() {
			return (mIsEnd? super.getCount() + 1 : super.getCount());
		}
		
		@Override
		public Object getItem(int position) {
			// The ADD_POI test requires a non-empty mData, so an empty finished list never maps
			// its final position to ADD_POI.
			return (mData.size()>0 && position==getCount()-1 && mIsEnd)? ADD_POI : super.getItem(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			// The add-POI row is inflated fresh every time rather than recycled.
			return (item==ADD_POI?
					LayoutInflater.from(getActivity()).inflate(R.layout.list_item_poi_add, parent, false)
							:super.getView(position, convertView, parent));
			
		}

		@Override
		protected View itemViewWithData(int position, View convertView,
				ViewGroup parent) {
			// Recycled views are reused only if they are POI rows, since the add-POI and loading
			// rows use other layouts.
			if (convertView==null || !(convertView instanceof POIListItemView)) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_poi_list, parent, false);
			}
			((POIListItemView) convertView).setData((DPObject) getItem(position), mFrom.getDouble("OffsetLat"), mFrom.getDouble("OffsetLng"));
			return convertView;
		}
		
		@Override
		protected boolean isPaging() {
			return true;
		}
	}
}
