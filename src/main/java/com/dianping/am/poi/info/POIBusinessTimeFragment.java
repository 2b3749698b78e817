/*
 * Lets the user edit a list of business-hour entries and a free-text note, both read from the
 * query parameters "timeString" and "otherinfo" of the launching intent's data URI, and returns
 * them as a result intent. onCreateView parses the time string into timeListArrayList. The
 * adapter, the add button, the long-click delete and the pickers all change that same list, and
 * submit writes it back in the format the parser reads. The adapter shows one row per list item
 * and then a final row for the note. mdlgDialog is shared by the pickers, so a second picker can't
 * open while one is showing.
 */
package com.dianping.am.poi.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dianping.am.R;
import com.dianping.am.app.AMFragment;
import com.dianping.am.util.Utils;
import com.dianping.am.widget.BusinessTimeItem;
import com.dianping.am.widget.LiteListView;
import com.dianping.am.widget.TimePickerDialog;

import java.util.ArrayList;

public class POIBusinessTimeFragment extends AMFragment implements View.OnClickListener,AdapterView.OnItemLongClickListener{

	private LiteListView timeListView;
	private timeAdapter mAdapter;
	private Button addTimeButton;
	//最多的营业时间段个数
	private static final int MAX_BUSINESS_ITEM_NUM = 8;
	/**
	 * Monday to Sunday in order, so index i here matches index i of each item's seven-entry
	 * selected array.
	 */
	int[] items ={ R.string.tip_date_monday, R.string.tip_date_tuesday,R.string.tip_date_wednesday,
			R.string.tip_date_thursday,R.string.tip_date_friday,R.string.tip_date_saturday,R.string.tip_date_sunday};
	private ArrayList<BusinessTimeItem> timeListArrayList;
	private String mOtherInfoString;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getString(R.string.tip_business_time));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_business_time, container, false);
		String dateTimeString = null;
		timeListView = (LiteListView) view.findViewById(R.id.business_time);
		timeListView.setOnItemLongClickListener(this);
		addTimeButton = (Button)view.findViewById(R.id.btn_add_time);
		// Input comes from the hosting activity's intent, not from fragment arguments.
		Intent intent = getActivity().getIntent();
		Uri uri = intent.getData();
		if(uri != null){
			dateTimeString = uri.getQueryParameter("timeString");
			//其他信息
			String othersString = uri.getQueryParameter("otherinfo");
			if(!Utils.isTextEmpty(othersString)){
				mOtherInfoString = othersString;
			}
		}
		
		if(!Utils.isTextEmpty(dateTimeString)){
			timeListArrayList = new ArrayList<BusinessTimeItem>();
			// Each ";"-separated segment is a date part and a time part split at the first space.
			// Example: in the time part "9:00 - 18:30", the start hour is the text before the
			// first ":" (9), the start minute is the text between that ":" and the first space
			// ("00"), the end hour lies between the last space and the last ":" (18), and the end
			// minute comes after the last ":" ("30").
			for(String string : dateTimeString.split(";")){
				BusinessTimeItem bTimeItem = new BusinessTimeItem(getActivity());
				//先加载日期
				int sp = string.indexOf(" ");
				String dateString = string.substring(0, sp);
				if(!Utils.isTextEmpty(dateString)){
					bTimeItem.setDateHasChange(true);
					bTimeItem.setSelected(dateStringToBool(dateString));
				}
				//加载时间
				String timeString = string.substring(sp+1, string.length());
				if(!Utils.isTextEmpty(timeString)){
					bTimeItem.setTimeHasChange(true);
					bTimeItem.setSelStartHour(Integer.valueOf(timeString.substring(0, timeString.indexOf(":"))));
					bTimeItem.setSelStartMinute( timeString.substring(timeString.indexOf(":")+1, timeString.indexOf(" ")));
					bTimeItem.setSelEndHour(Integer.valueOf(timeString.substring(timeString.lastIndexOf(" ")+1, timeString.lastIndexOf(":"))));
					bTimeItem.setSelEndMinute(timeString.substring(timeString.lastIndexOf(":")+1, timeString.length()));
				}
				//如果日期或者时间有设定才添加进去
				if(!Utils.isTextEmpty(dateString) || !Utils.isTextEmpty(timeString)){
					timeListArrayList.add(bTimeItem);
				}
				
			}
			
		}
		// With no timeString in the URI the list is still null at this point, and the adapter
		// constructor creates it with one blank item.
		mAdapter = new timeAdapter(timeListArrayList);
		timeListView.setAdapter(mAdapter);
		addTimeButton.setOnClickListener(this);
		return view;
	}
	
	//将传递过来的日期String转化为boolean型数组
	private boolean[] dateStringToBool(String dateString){
		// A whole-string match on the workday, everyday or weekend label copies that preset. The
		// clone gives the item its own array instead of the shared static one. Any other text sets
		// index i for each weekday name it contains.
		boolean[]  selected =  new boolean[7];
		if(dateString.equals(getResources().getString(R.string.tip_date_workday))){
			selected = BusinessTimeItem.workDay.clone();
		}else if(dateString.equals(getResources().getString(R.string.tip_date_everyday))){
			selected = BusinessTimeItem.allDay.clone();
		}else if(dateString.equals(getResources().getString(R.string.tip_date_weekend))){
			selected = BusinessTimeItem.weekend.clone();
		}else{
			for(int i=0;i<items.length;i++){
				if(dateString.contains(getResources().getString(items[i]))){
					selected[i] = true;
				}
			}
		}
		return selected;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The item has no id, so onOptionsItemSelected recognises it by its title text.
		menu.add(getResources().getString(R.string.tip_menu_submit)).setIcon(R.drawable.ic_action_commit).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (getResources().getString(R.string.tip_menu_submit)
				.equals(item.getTitle())) {
			submit();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void submit(){
		//保存营业时间和其他信息
		StringBuffer businessStringBuffer = new StringBuffer("dplocal://poibusinesstime?timeString=");
		String otherInfoString = mOtherInfoString;
		//先添加营业时间
		for(BusinessTimeItem bti : timeListArrayList){
			//判断日期是否有被设置
			if(bti.isDateHasChange()){
				businessStringBuffer.append(bti.getDateString()).append(" ");
			}
			//判断时间是否有被设置
			if(bti.isTimeHasChange()){
				//防止出现2个公共信息之间无空格的情况
				if(' ' != businessStringBuffer.charAt(businessStringBuffer.length()-1)){
					businessStringBuffer.append(" ");
				}
				businessStringBuffer.append(bti.getTimeString());
			}
			
			// An item with neither part set adds nothing at all, not even the separator.
			if(bti.isDateHasChange() || bti.isTimeHasChange()){
				businessStringBuffer.append(";");
			}
		}
		
		// A null mOtherInfoString is sent as an empty value; the text is URI-encoded.
		businessStringBuffer.append("&otherinfo=").append(Uri.encode(otherInfoString == null ? "" : otherInfoString));
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(businessStringBuffer.toString()));
		// The calling activity receives the URI as the result data, and this screen closes.
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
		
	}
	
	//初始化时间选择适配器
	public class timeAdapter extends BaseAdapter{
		//适配器初始化ArrayList数据
		public timeAdapter(ArrayList<BusinessTimeItem> arrayList){
			if(arrayList == null){
				timeListArrayList = new ArrayList<BusinessTimeItem>();
				timeListArrayList.add(new BusinessTimeItem(getActivity()));
			}
		}
		
		
		@Override
		public int getCount() {
			// The extra row is the note editor at position size().
			return timeListArrayList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Only valid for positions below size(). getView handles the note row itself and never
			// calls this for it.
			return timeListArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// The note row is inflated anew on each call. Its watcher copies every edit into
			// mOtherInfoString, which submit reads.
			if (position == timeListArrayList.size()) {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_item_other_businesstime, parent, false);
				final EditText otherInfo = (EditText) view
						.findViewById(R.id.other_info);
				otherInfo.setText(mOtherInfoString);
				otherInfo.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						mOtherInfoString = s.toString();
					}
				});

			} else {

				final BusinessTimeItem timeItem = (BusinessTimeItem) getItem(position);
				BusinessTimeItem convertView;
				// A recycled note row is not a BusinessTimeItem, so a new time row is inflated
				// instead of reusing it.
				if (view == null || !(view instanceof BusinessTimeItem)) {
					convertView = (BusinessTimeItem) LayoutInflater
							.from(parent.getContext()).inflate(
									R.layout.business_time_item, parent, false);
				} else {
					convertView = (BusinessTimeItem) view;
				}
				view = convertView;

				final BusinessTimeItem temptime = convertView;
				TextView timeView = convertView.getTimeView();
				timeView.setText(timeItem.getTimeString());
				// The row keeps its position so that the dialog callbacks below fetch the list
				// item through temptime.getPosition().
				convertView.setPosition(position);
				
				timeView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						showDeteleListItemDlg(position);
						return false;
					}
				});

				timeView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!isDlgIsShow()) {
							// The picker opens pre-filled with the item's current times. Choosing
							// a time stores it in the list item and marks its time as set.
							mdlgDialog = new TimePickerDialog(getActivity(),
									new TimePickerDialog.OnTimeSelectedListener() {
										@Override
										public void onTimeSelected(
												int _selStartHour,
												String _selStartMinute,
												int _selEndHour,
												String _selEndMinute) {
											//设置已经改变时间的bool值
									
											final BusinessTimeItem temp = timeListArrayList.get(temptime.getPosition());
											temp.setSelStartHour(_selStartHour);
											temp.setSelStartMinute(_selStartMinute);
											temp.setSelEndHour(_selEndHour);
											temp.setSelEndMinute(_selEndMinute);
											temp.setTimeHasChange(true);
											temptime.getTimeView().setText(
													timeItem.getTimeString());
											
										}
									})
									.setTime(timeItem.getSelStartHour(),
											timeItem.getSelStartMinute(),
											timeItem.getSelEndHour(),
											timeItem.getSelEndMinute());
							mdlgDialog.show();
						}

					}
				});

				TextView dateView = convertView.getDateView();
				dateView.setText(timeItem.getDateString());
				
				dateView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						showDeteleListItemDlg(position);
						return false;
					}
				});
				
				dateView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (!isDlgIsShow()) {
							final String[] items = { getResources().getString(R.string.tip_date_monday), getResources().getString(R.string.tip_date_tuesday),
									getResources().getString(R.string.tip_date_wednesday), getResources().getString(R.string.tip_date_thursday),
									getResources().getString(R.string.tip_date_friday), getResources().getString(R.string.tip_date_saturday),
									getResources().getString(R.string.tip_date_sunday) };
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(getResources().getString(R.string.tip_date_select));

							DialogInterface.OnMultiChoiceClickListener mutiListener = new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int which, boolean isChecked) {
									// Each toggle writes straight into the array that getSelected
									// returns, before the confirm button is pressed. Confirming
									// only marks the date as set and refreshes the label.
									timeListArrayList.get(temptime.getPosition()).getSelected()[which] = isChecked;
								}
							};
							builder.setMultiChoiceItems(items, timeListArrayList.get(temptime.getPosition()).getSelected(),
									mutiListener);

							DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int which) {
									
									timeListArrayList.get(temptime.getPosition()).setDateHasChange(true);
									temptime.getDateView().setText(timeListArrayList.get(temptime.getPosition()).getDateString());
									dialogInterface.dismiss();
								}
							};
							builder.setPositiveButton(getResources().getString(R.string.tip_confirm), btnListener);
							mdlgDialog = builder.create();
							mdlgDialog.show();
						}
					}
				});
			}
			return view;
		}
	}
	
	private Dialog mdlgDialog;

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_add_time){
			// The cap of 8 counts only time items, not the note row. New items are inserted at the
			// top.
			if(timeListArrayList.size() >= MAX_BUSINESS_ITEM_NUM){
				Toast.makeText(getActivity(), getResources().getString(R.string.tip_can_not_entry_more), Toast.LENGTH_SHORT).show();
			}else{
				timeListArrayList.add(0, new BusinessTimeItem(getActivity()));
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void showDeteleListItemDlg(final int position){
		//只有一个的时候不允许删除
		if(timeListArrayList.size() != 1 && position != timeListArrayList.size()){
			showDialog(getResources().getString(R.string.tip_confirm_delete), getResources().getString(R.string.tip_confirm_delete_item), 
					getResources().getString(R.string.tip_confirm),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							timeListArrayList.remove(position);
							mAdapter.notifyDataSetChanged();
						}
					}, getResources().getString(R.string.tip_cancel), null);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		showDeteleListItemDlg(position);
		// Returning true consumes the long press.
		return true;
	}
	
	private boolean isDlgIsShow() {
		if (mdlgDialog != null && mdlgDialog.isShowing()) {
			return true;
		} else {
			return false;
		}
	}
}
