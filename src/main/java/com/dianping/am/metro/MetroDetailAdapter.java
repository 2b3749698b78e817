/*
 * Flattens a station's timetable data into list rows and draws them with three row layouts.
 * setData turns each timetable into a heading, a line header (abbreviation badge and line name)
 * and one row per direction. Each row is stored as a pair of entries in mData: the row's content,
 * then a string tag naming its layout. getView reads the tag to pick or reuse a layout, then
 * passes the content to the matching binder.
 */
package com.dianping.am.metro;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.archive.DPObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetroDetailAdapter extends BaseAdapter{
	/**
	 * Numeric field key passed to DPObject.getString to read the line abbreviation.
	 */
	private static final int ABBR_NAME=11145;
	private Context mContext;
	/**
	 * Alternating content and tag entries: row i's content sits at 2i and its tag at 2i+1, so the
	 * size stays even.
	 */
	private List<Object> mData;
	
	public MetroDetailAdapter(Context context){
		mContext = context;
		mData = new ArrayList<Object>();
	}
	
	/**
	 * 
	 * @param metroDetailObject 包含站点所有的信息 dpobject
	 */
	public void setData(DPObject metroDetailObject) {
		// Nothing is cleared first, so each call appends to the rows already held. Example: one
		// timetable with two targets adds 8 entries, which is 4 rows: heading, line header and two
		// time rows.
		DPObject[] timetables = metroDetailObject.getArray("Timetables");
		if(timetables.length > 0){
			mData.add(mContext.getString(R.string.metro_timetable));
			mData.add("title");
			for(DPObject o : timetables){
				Map<String, String> m = new HashMap<String, String>();
				m.put("line_name", o.getString("LineName"));
				m.put("abbr_name", o.getString(ABBR_NAME));
				m.put("line_color", o.getString("LineColor"));
				mData.add(m);
				mData.add("subtitle_time_table");
				// Target, FirstTrainDepartureTime and LastTrainDepartureTime are read as parallel
				// arrays, so both time arrays must be at least as long as Target.
				for(int i = 0; i<o.getStringArray("Target").length; ++i){
					Map<String, String> time = new HashMap<String, String>();
					time.put("target", o.getStringArray("Target")[i]);
					time.put("first_time", o.getStringArray("FirstTrainDepartureTime")[i]);
					time.put("last_time", o.getStringArray("LastTrainDepartureTime")[i]);
					mData.add(time);
					mData.add("time_detail_info");
				}
			}
		}
		notifyDataSetChanged();
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		View listItem = view;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		
		// A recycled view is reused only when its tag matches this row's tag. Otherwise a new
		// layout of the right kind is inflated and tagged, so later recycling can check it.
		if(listItem == null || !((String)listItem.getTag()).equals((String)mData.get((i << 1) + 1))){
			if(((String)mData.get((i << 1) + 1)).equals("title")){
				listItem = inflater.inflate(R.layout.metro_title, viewGroup, false);
				listItem.setTag("title");
			}else if(((String)mData.get((i << 1) + 1)).equals("subtitle_time_table")){
				listItem = inflater.inflate(R.layout.metro_subtitle_time_table, viewGroup, false);
				listItem.setTag("subtitle_time_table");
			}else if(((String)mData.get((i << 1) + 1)).equals("time_detail_info")){
				listItem = inflater.inflate(R.layout.metro_time_detail_info, viewGroup, false);
				listItem.setTag("time_detail_info");
			}
		}	
		
		
		if(listItem.getTag().equals("title")){
			getTitleView(listItem, i);
		}else if(listItem.getTag().equals("subtitle_time_table")){
			getSubtitleTimeTable(listItem, i);
		}else if(listItem.getTag().equals("time_detail_info")){
			getTimeDetailInfo(listItem, i);
		}
		
		return listItem;
	}

	private void getTitleView(View listItem, int i) {
		// The heading row's layout root is itself the TextView.
		TextView textView = (TextView)listItem;
		textView.setText((String)getItem(i));
	}
	
	/**
	 * 当 tag==“subtitle_time_table" 时
	 * @param listItem
	 * @param i
	 */
	private void getSubtitleTimeTable(View listItem, int i) {
		TextView abbrTextView = (TextView)listItem.findViewById(R.id.abbr_name);
		@SuppressWarnings("unchecked")
		Map<String, String> m = (Map<String, String>)getItem(i);
		// line_color is a decimal integer string holding 0xRRGGBB, and the shifts split it into
		// channels: 16711680 gives r=255, g=0, b=0.
		int color = Integer.parseInt(m.get("line_color"));
		abbrTextView.setBackgroundColor(Color.rgb(color>>16, color>>8&255, color&255));
		// Light fills get black text. Pure red scores about 70, so it gets white text; white
		// scores 0 and gets black.
		abbrTextView.setTextColor(gray_degree(color) < 50 ? Color.BLACK:Color.WHITE);
		abbrTextView.setText(m.get("abbr_name"));
		
		TextView nameTextView = (TextView)listItem.findViewById(R.id.line_name);
		nameTextView.setText(m.get("line_name"));
	}
	
	private void getTimeDetailInfo(View listItem, int i) {
		TextView targetTextView = (TextView)listItem.findViewById(R.id.target);
		@SuppressWarnings("unchecked")
		Map<String, String> m = (Map<String, String>)getItem(i);
		targetTextView.setText(mContext.getString(R.string.target_to) + m.get("target"));
		
		TextView timeTextView = (TextView)listItem.findViewById(R.id.time);
		StringBuilder timeText = new StringBuilder();
		// An empty time string is replaced by a placeholder, giving text such as "<first> /
		// <placeholder>".
		if(m.get("first_time").equals("")){
			timeText.append(mContext.getString(R.string.tip_poi_not_get));
		}else{
			timeText.append(m.get("first_time"));
		}
		timeText.append(" / ");
		if(m.get("last_time").equals("")){
			timeText.append(mContext.getString(R.string.tip_poi_not_get));
		}else{
			timeText.append(m.get("last_time"));
		}
		timeTextView.setText(timeText.toString());
	}

	@Override
	public int getCount() {
		// There are two entries per row, so 8 entries give 4 rows.
		return mData.size()/2;
	}

	@Override
	public Object getItem(int i) {
		return mData.get(i<<1);
	}
	
	@Override
	public long getItemId(int i) {
		// Returns the index of the row's content entry in mData, not the row position.
		return i<<1;
	}
	
	// 0 = white, 100 = black
	private float gray_degree(long color){
		// The weights 19595, 38469 and 7472 sum to 65536, so >>16 yields a luma in 0..255, which
		// is then inverted onto 0..100. Pure red gives 255*19595>>16 = 76, and (1 - 76/255)*100 is
		// about 70.2.
		long r = color >> 16, g = (color>>8)&0xff, b = color & 0xff;
		return (1 - (  (19595*r + 38469*g + 7472*b) >> 16  ) / 255.0f) * 100; 
	}
}
