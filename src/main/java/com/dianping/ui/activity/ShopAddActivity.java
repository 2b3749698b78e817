/*
 * Screen for submitting a new shop, or a correction to an existing one when a "shop" extra is
 * passed in, with a form, a map pin and a business-hours picker. setupView wires the inputs,
 * prefills them from the entry shop and builds the time dialog, whose hour and day tabs feed
 * setBusinessHour through the OK button. Category and map location come back from other screens
 * via onActivityResult. submit validates the fields, then posts a flat key/value list to the add
 * or correction endpoint held in url. The single in-flight request is tracked in addShopRequest
 * until onRequestFinish or onRequestFailed clears it.
 */
package com.dianping.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.base.BasicAdapter;
import com.dianping.am.R;
import com.dianping.app.TencentMapBasicActivity;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.Location;
import com.dianping.model.UserProfile;
import com.dianping.util.AndroidUtils;
import com.dianping.util.DPUtils;
import com.dianping.widget.DPBasicItem;
import com.dianping.widget.ShopListTabView;
import com.dianping.widget.ShopListTabView.TabChangeListener;
import com.dianping.widget.wheel.adapter.AbstractWheelTextAdapter;
import com.dianping.widget.wheel.widget.WheelView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * 商户添加、报错
 */
public class ShopAddActivity extends TencentMapBasicActivity implements OnClickListener, MApiRequestHandler, TextWatcher,
		TencentMap.OnMapClickListener, TabChangeListener, OnItemClickListener {

	/**
	 * Request codes that onActivityResult uses to route results from the location picker and the
	 * category picker.
	 */
	private static final int REQUEST_SELECT_GPS = 36;
	private static final int REQUEST_SELECT_CATEGORY = 37;

	/**
	 * Set only by fillWithEntryShop; it picks the analytics event in submit.
	 */
	private boolean isModify = false; // 报错

	private static final String ADD_SHOP_URL = "https://api.listings.example/addshopv2.yp";
	private static final String MODIFY_SHOP_URL = "https://api.listings.example/addshopfeedback.yp";
	/**
	 * Starts as the add endpoint; fillWithEntryShop replaces it with the correction endpoint plus
	 * flag=3 and the shop id as query parameters.
	 */
	String url = ADD_SHOP_URL;

	/**
	 * Read from the intent with fixed defaults in onCreate; the map is centred here when no pin is
	 * marked, and these are passed to the category picker.
	 */
	double mLat;
	double mLng;

	boolean hasSelected = false;

	Button btnAdd;
	TextView shopName;
	DPBasicItem btnShopType;
	TextView address;
	TextView phone;
	DPObject[] categories;
	DPObject shopType;
	DPObject shopType2;

	/** 是否自己标注了位置 */
	boolean mHasMarked;
	/** 标注地点的纬度 */
	double mMarkedLat = -1;
	/** 标注地点的经度 */
	double mMarkedLng = -1;
	
	/**
	 * Saved and restored with the instance state.
	 */
	DPObject[] mainCategories;
	DPObject[] subCategories;

	View optionContainer;
	/**
	 * Created lazily by the first setMapPosition call and only moved after that.
	 */
	Marker mShopLocationMarker;
	
	/**
	 * The pending submit request, or null; it is aborted on destroy, on progress-dialog cancel and
	 * before a new submit, so at most one is tracked.
	 */
	MApiRequest addShopRequest;
	/**
	 * Sent as the callid parameter and carried across instance-state save and restore.
	 */
	String callId;

	// data for modification
	DPObject entryShop;

	ShopListTabView tabView;
	ListView dayPicker;
	View hourPicker;
	View btnTimeOk;
	/**
	 * Assigned by DayAdapter.getSelectedStr to the adapter's own selected array, so later taps on
	 * the day list show through this field as well.
	 */
	boolean[] selectedDate;
	String openTimeStr;
	TextView textInvalideSelection;
	private Dialog timePickDialog;
	DayAdapter dayAdapter;

	WheelView beginHourWheel;
	WheelView beginMinuteWheel;
	WheelView endHourWheel;
	WheelView endMinuteWheel;

	/**
	 * Hour and minute strings taken from hourList and minuteList when OK is pressed;
	 * showTimePickDialog turns them back into wheel positions.
	 */
	String beginHour;
	String beginMinute;
	String endHour;
	String endMinute;
	DPBasicItem selectOpenTime;
	DPObject localShopResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Intent extras are read before setupView because fillWithEntryShop and the first map
		// placement depend on them.
		super.onCreate(savedInstanceState);
		mLat = getIntent().getDoubleExtra("lat", 31.23);
		mLng = getIntent().getDoubleExtra("lng", 121.48);
		entryShop = (DPObject) getIntent().getParcelableExtra("shop");
		setupView();
		// Runs after setupView so the watched views exist; it sets the starting enabled state of
		// the add button.
		setCommitBtnStatus();

		// The title-bar back arrow uses the same discard check as the hardware back key in
		// onKeyDown.
		getTitleBar().setLeftView(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!checkShouldShowAlertDialog()) {
					finish();
				}
			}

		});

		// onClick recognises this button by a tag equal to "submit" under key Integer.MAX_VALUE,
		// not by view id.
		TextView confirmBtn = (TextView) getLayoutInflater().inflate(R.layout.titlebar_right_text_btn, null);
		confirmBtn.setText("确定");
		getTitleBar().addRightViewItem(confirmBtn, "submit", this);
	}

	private void setupView() {
		btnAdd = (Button) findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(this);
		// Name, category subtitle and address each get this activity as a TextWatcher, so any edit
		// re-runs setCommitBtnStatus; phone is not watched and never affects the button.
		shopName = (TextView) ((DPBasicItem) findViewById(R.id.shopName_item)).findViewById(R.id.itemInput);
		shopName.addTextChangedListener(this);
		selectOpenTime = (DPBasicItem) findViewById(R.id.open_time);
		selectOpenTime.setOnClickListener(this);
		btnShopType = (DPBasicItem) findViewById(R.id.channel_item);
		btnShopType.setOnClickListener(this);
		((TextView)btnShopType.getItemSubtitle()).addTextChangedListener(this);
		address = (TextView) ((DPBasicItem) findViewById(R.id.address_item)).findViewById(R.id.itemInput);
		address.addTextChangedListener(this);
		phone = (TextView) ((DPBasicItem) findViewById(R.id.phone_item)).findViewById(R.id.itemInput);
		optionContainer = findViewById(R.id.option_container);

		// Must run before the map placement below, because it is what sets mHasMarked and the
		// marked coordinates.
		fillWithEntryShop();
		if (mHasMarked) {
			setMapPosition(mMarkedLat, mMarkedLng);
		} else {
			setMapPosition(mLat, mLng);
		}

		// A tap anywhere on the map opens the location picker rather than moving the pin directly.
		getMap().setOnMapClickListener(this);
		 initPickTimeDialog();

	}

	/*
	 * 如果是报错则提交内容是由entryShop预填的
	 */
	private void fillWithEntryShop() {
		// Runs only in correction mode; it copies name, address, phone, position, category and
		// hours from the entry shop into the form.
		if (entryShop != null) {
			isModify = true;
			Log.d("debug_shop", entryShop.getString("Name") + ", " + entryShop.getString("Address") + ", "
					+ entryShop.getString("BusinessHour"));

			shopName.setText(entryShop.getString("Name"));
			address.setText(entryShop.getString("Address"));
			phone.setText(entryShop.getString("PhoneNo"));
			mMarkedLat = entryShop.getDouble("Lat");
			mMarkedLng = entryShop.getDouble("Lng");
			// A pin counts as marked only if both coordinates are non-zero; a 0 in either one
			// leaves the map at mLat/mLng.
			if (mMarkedLat != 0 && mMarkedLng != 0) {
				mHasMarked = true;
			}
			// Builds a Category object with the entry shop's category ID and name, so
			// updateShopType and getUserInput treat it like a category picked on the other screen.
			DPObject.Editor categoryObjectEditor = new DPObject("Category").edit();
			categoryObjectEditor.putInt("ID", entryShop.getInt("CategoryID")).putString("Name",
					entryShop.getString("CategoryName"));
			shopType = categoryObjectEditor.generate();
			updateShopType();
			String businessHour = entryShop.getString("BusinessHour");
			if (!TextUtils.isEmpty(businessHour)) {
				setBusinessHour(businessHour);
			}
			setTitle("商户报错");
			btnAdd.setText("报错");
			url = MODIFY_SHOP_URL + "?flag=3" + "&shopid=" + entryShop.getInt("ID");

		}
	}

	private void initPickTimeDialog() {
		// Built once and reused; each showTimePickDialog call only resets the wheel positions
		// before showing it.
		this.timePickDialog = new Dialog(this, R.style.dialog);
		this.timePickDialog.setCanceledOnTouchOutside(true);
		View  specificDialog = getLayoutInflater().inflate(R.layout.open_time_info, null);
		this.timePickDialog.setContentView(specificDialog);
		 
		WindowManager.LayoutParams lp = this.timePickDialog.getWindow().getAttributes();
		// The dialog size is given in dp and converted to pixels, 320 by 380.
		lp.width = DPUtils.dip2px(this, 320);
		lp.height =DPUtils.dip2px(this, 380);
		this.timePickDialog.getWindow().setAttributes(lp);

		 
		textInvalideSelection = (TextView) specificDialog.findViewById(R.id.text_invalide_time);
		tabView = (ShopListTabView) specificDialog.findViewById(R.id.open_info);
		tabView.setTabChangeListener(this);
		tabView.setLeftTitleText("营业时间");
		tabView.setRightTitleText("工作日期");
		hourPicker = specificDialog.findViewById(R.id.hour_picker);
		dayPicker = (ListView) specificDialog.findViewById(R.id.day_picker);

		dayAdapter = new DayAdapter();
		dayPicker.setAdapter(dayAdapter);
		dayPicker.setOnItemClickListener(this);

		// select ok
		btnTimeOk = specificDialog.findViewById(R.id.time_picker_ok);
		btnTimeOk.setOnClickListener(this);

		// One hour adapter and one minute adapter are shared by the begin and end wheels, so wheel
		// index i means the same value on both sides.
		DateArrayAdapter hourAdapter = new DateArrayAdapter(this, hourList);
		DateArrayAdapter minuteAdapter = new DateArrayAdapter(this, minuteList);

		beginHourWheel = (WheelView) specificDialog.findViewById(R.id.begin_hour);
		beginHourWheel.setViewAdapter(hourAdapter);
		beginMinuteWheel = (WheelView) specificDialog.findViewById(R.id.begin_minute);
		beginMinuteWheel.setViewAdapter(minuteAdapter);
		endHourWheel = (WheelView) specificDialog.findViewById(R.id.end_hour);
		endHourWheel.setViewAdapter(hourAdapter);
		endMinuteWheel = (WheelView) specificDialog.findViewById(R.id.end_minute);
		endMinuteWheel.setViewAdapter(minuteAdapter);

		textInvalideSelection.setVisibility(View.GONE);
		btnTimeOk.setVisibility(View.VISIBLE);

	}

	private void showTimePickDialog() {
		// With no earlier selection the wheels open at index 7 and index 23 for hours, i.e. 7:00
		// to 23:00, since hour index equals hour value.
		if (TextUtils.isEmpty(beginHour) || TextUtils.isEmpty(beginMinute) || TextUtils.isEmpty(endHour)
				|| TextUtils.isEmpty(endMinute)) {
			beginHourWheel.setCurrentItem(7);
			beginMinuteWheel.setCurrentItem(0);
			endHourWheel.setCurrentItem(23);
			endMinuteWheel.setCurrentItem(0);
		} else {
			// hourList index equals the hour value
			beginHourWheel.setCurrentItem(Integer.valueOf(beginHour));
			// Minutes step by 5, so the index is the value divided by 5: "35" gives 7, and
			// minuteList.get(7) is "35" again.
			beginMinuteWheel.setCurrentItem(Integer.valueOf(beginMinute) / 5);
			endHourWheel.setCurrentItem(Integer.valueOf(endHour));
			endMinuteWheel.setCurrentItem(Integer.valueOf(endMinute) / 5);
		}
		this.timePickDialog.show();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (addShopRequest != null) {
			// Aborting the pending request here keeps its callbacks from reaching a destroyed
			// activity.
			mapiService().abort(addShopRequest, this, true);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		ArrayList<DPObject> categoryList = savedInstanceState.getParcelableArrayList("categories");
		// A missing list in the bundle restores as null, matching the null that
		// onSaveInstanceState writes for a null array.
		categories = categoryList == null ? null : categoryList.toArray(new DPObject[0]);

		ArrayList<DPObject> mainCategoryList = savedInstanceState.getParcelableArrayList("mainCategories");
		mainCategories = mainCategoryList == null ? null : mainCategoryList.toArray(new DPObject[0]);
		ArrayList<DPObject> subCategoryList = savedInstanceState.getParcelableArrayList("subCategories");
		subCategories = subCategoryList == null ? null : subCategoryList.toArray(new DPObject[0]);

		shopType = (DPObject) savedInstanceState.getParcelable("shopType");
		shopType2 = (DPObject) savedInstanceState.getParcelable("shopType2");

		callId = savedInstanceState.getString("callId");
		entryShop = (DPObject) savedInstanceState.getParcelable("entryShop");

		// Refreshes the category row from the restored shopType and shopType2.
		updateShopType();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("categories", categories == null ? null : new ArrayList<DPObject>(Arrays
				.asList(categories)));
		outState.putParcelable("shopType", shopType);
		outState.putParcelable("shopType2", shopType2);
		outState.putParcelableArrayList("subCategories", subCategories == null ? null : new ArrayList<DPObject>(Arrays
				.asList(subCategories)));
		outState.putParcelableArrayList("mainCategories", mainCategories == null ? null : new ArrayList<DPObject>(
				Arrays.asList(mainCategories)));
		outState.putString("callId", callId);
		outState.putParcelable("entryShop", entryShop);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAccountSwitched(UserProfile profile) {
		// Leaves the screen when the account switches to none.
		if (profile == null) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(btnShopType)) {
			// Hides the keyboard before leaving for the category screen; the chosen category
			// returns in onActivityResult under REQUEST_SELECT_CATEGORY.
			AndroidUtils.getSoftKeyboardController(getCurrentFocus()).hide();

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://addcategory"));
			intent.putExtra("actionType", "addcategory");
			intent.putExtra("lat", mLat);
			intent.putExtra("lng", mLng);
			startActivityForResult(intent, REQUEST_SELECT_CATEGORY);
		} else if (v == selectOpenTime) {
			showTimePickDialog();
		} else if (v == btnTimeOk) {
			// Reads the day text and the four wheel values, e.g. Monday to Friday with 9, 00, 21
			// and 30 gives "工作日 9:00-21:30".
			String workDay = dayAdapter.getSelectedStr();
			beginHour = hourList.get(beginHourWheel.getCurrentItem());
			beginMinute = minuteList.get(beginMinuteWheel.getCurrentItem());
			endHour = hourList.get(endHourWheel.getCurrentItem());
			endMinute = minuteList.get(endMinuteWheel.getCurrentItem());
			openTimeStr = workDay + " " + beginHour + ":" + beginMinute + "-" + endHour + ":" + endMinute;
			setBusinessHour(openTimeStr);
			timePickDialog.dismiss();

		} else if (v.getId() == R.id.btn_add || v.getTag(Integer.MAX_VALUE) != null && v.getTag(Integer.MAX_VALUE).equals("submit")) {
			submit();
		} 
	}

	private void setBusinessHour(String openTimeStr) {
		// The stored string is what submit sends as businesshours; the row title shows it after a
		// label.
		this.openTimeStr = openTimeStr;

		String openTime = "营业时间：" + openTimeStr;
		SpannableString ss = new SpannableString(openTime);
		// Size and colour spans cover the text from index 4 to the end.
		ss.setSpan(new RelativeSizeSpan(1.0f), 4, openTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(0xff8c8c8c), 4, openTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		selectOpenTime.setTitle(ss);
	}

	public void updateShopType() {
		// Joins category and subcategory names as "A - B", or shows whichever one is set; e.g.
		// "Food" and "Noodles" give "Food - Noodles".
		String type = null;
		if (shopType != null) {
			type = shopType.getString("Name");
		}
		if (shopType2 != null) {
			if (type != null && type.length() > 0) {
				type += " - " + shopType2.getString("Name");
			} else {
				type = shopType2.getString("Name");
			}
		}
		// The subtitle is changed only for a non-empty name; that change fires the subtitle
		// TextWatcher and so updates the add button.
		if (type != null && type.length() > 0) {
			btnShopType.setSubTitle(type);
			btnShopType.setSubTitleTextType(8);
		}
		btnShopType.build();
	}

	public void submit() {
		// Checks run in a fixed order and stop at the first failure; a field that fails its length
		// check is cleared and focused, and lengths are counted after trimming.
		if (shopName.getText().toString().trim().length() == 0) {
			shopName.setText(null);
			Toast.makeText(this, "请填写商户名", Toast.LENGTH_SHORT).show();
			shopName.requestFocus();
		} else if (shopName.getText().toString().trim().length() > 50) {
			shopName.setText(null);
			Toast.makeText(this, "商户名不得超过50个字符", Toast.LENGTH_SHORT).show();
			shopName.requestFocus();
		} else if (shopType == null && shopType2 == null) {
			Toast.makeText(this, "请选择频道分类", Toast.LENGTH_SHORT).show();
		} else if (address.getText().toString().trim().length() == 0) {
			address.setText(null);
			Toast.makeText(this, "请填写地址", Toast.LENGTH_SHORT).show();
			address.requestFocus();
		} else if (address.getText().toString().trim().length() > 200) {
			address.setText(null);
			Toast.makeText(this, "地址不得超过200个字符", Toast.LENGTH_SHORT).show();
			address.requestFocus();
		} else if (phone.getText().toString().trim().length() > 20) {
			phone.setText(null);
			phone.setError(Html.fromHtml("<font color=#ff0000>20字符以内</font>"));
			phone.requestFocus();
		} else {
			final ShopInfo info = getUserInput();
			if (isEmptyInfo(info)) {

			} else {

				// Only one submit stays in flight: a request that is still pending is aborted
				// before the new one is built.
				if (addShopRequest != null) {
					mapiService().abort(addShopRequest, this, true);
				}
				if (isModify) {
					statisticsEvent("route", "route_error_info_submit", "", 0);
				} else {
					statisticsEvent("setting", "setting_addpoi_submit", "", 0);
				}
				Location loc = location();

				NumberFormat fmt = Location.FMT;

				String markedStr;
				double lat = 0;
				double lng = 0;
				double userlat = 0, userlng = 0;
				// The sent shop position is the marked pin if there is one, else the device
				// location, else 0,0; userlat and userlng always hold the device location or 0.
				if (mHasMarked) {
					markedStr = "1";
					lat = mMarkedLat;
					lng = mMarkedLng;
				} else {
					markedStr = "0";
					if (loc != null) {
						lat = loc.latitude();
						lng = loc.longitude();
					}
				}

				if (loc != null) {
					userlat = loc.latitude();
					userlng = loc.longitude();
				}

				// Parameters go in as alternating key and value entries, the layout that mapiPost
				// receives as one string array.
				List<String> params = new ArrayList<String>();
				params.add("categoryid");
				params.add(String.valueOf(info.shopType));
				params.add("regionid");
				params.add(String.valueOf(0));
				params.add("shopname");
				params.add(info.shopName);
				params.add("address");
				params.add(info.address);
				params.add("phone");
				params.add(info.phone);
				params.add("marked");
				params.add(markedStr);
				params.add("lat");
				params.add(fmt.format(lat));
				params.add("lng");
				params.add(fmt.format(lng));
				params.add("userlat");
				params.add(fmt.format(userlat));
				params.add("userlng");
				params.add(fmt.format(userlng));
				params.add("token");
				// The token is empty when no account is signed in.
				params.add(getAccount() == null ? "" : accountService().token());
				params.add("callid");
				params.add(callId);
				params.add("maptype");
				params.add(String.valueOf(2));
				// Business hours are sent only when the time dialog or the entry shop has set
				// them.
				if (!TextUtils.isEmpty(openTimeStr)) {
					params.add("businesshours");
					params.add(openTimeStr);
				}

				addShopRequest = BasicMApiRequest.mapiPost(url, params.toArray(new String[0]));
				Log.d("debug_report", addShopRequest.url());
				// The result comes back to this activity through onRequestFinish or
				// onRequestFailed.
				mapiService().exec(addShopRequest, this);
				showProgressDialog("正在添加商户...");

			}
		}
	}

	private ShopInfo getUserInput() {
		ShopInfo ret = new ShopInfo();
		// The subcategory ID wins over the main category ID; with neither set the type is 0.
		if (shopType2 != null) {
			ret.shopType = shopType2.getInt("ID");
		} else if (shopType != null) {
			ret.shopType = shopType.getInt("ID");
		} else {
			ret.shopType = 0;
		}
		ret.shopName = shopName.getText().toString().trim();
		ret.address = address.getText().toString().trim();
		ret.phone = phone.getText().toString().trim();
		return ret;
	}

	private boolean isEmptyInfo(ShopInfo info) {
		// Form counts as empty when the address is blank and the phone has at most 4 characters;
		// e.g. address "" and phone "021" is empty, so leaving needs no prompt.
		if (TextUtils.isEmpty(info.address) && (info.phone == null || info.phone.length() <= 4)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onProgressDialogCancel() {
		super.onProgressDialogCancel();
		if (addShopRequest != null) {
			mapiService().abort(addShopRequest, this, true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key while the discard prompt is up; otherwise normal
		// back handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && checkShouldShowAlertDialog()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean checkShouldShowAlertDialog() {
		// Returns true when it showed the prompt, and then finishing happens only from the
		// positive button; false means the caller may finish at once.
		final ShopInfo info = getUserInput();
		if (!isEmptyInfo(info)) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("尚未提交，确定放弃吗？").setPositiveButton(
					"确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ShopAddActivity.this.finish();
						}

					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picked location marks the pin, offers the returned address text and moves the map;
		// missing coordinate extras read as 0.
		if (requestCode == REQUEST_SELECT_GPS) {
			if (resultCode == RESULT_OK) {
				mHasMarked = true;
				mMarkedLat = data.getDoubleExtra("lat", 0);
				mMarkedLng = data.getDoubleExtra("lng", 0);
				changeAddress(data.getStringExtra("addressStr"));
				setMapPosition(mMarkedLat, mMarkedLng);
			}
		} else if (requestCode == REQUEST_SELECT_CATEGORY) {
			if (resultCode == RESULT_OK) {
				// The returned category replaces shopType; shopType2 is left as it was.
				shopType = (DPObject) data.getParcelableExtra("result");
				updateShopType();
			}
		}
	}

	private void setMapPosition(double lat, double lng) {
		LatLng markPos = new LatLng(lat, lng);
		if (mShopLocationMarker == null) {
			// Anchor 0.5, 1 puts the bottom centre of the pin image on the coordinate.
			mShopLocationMarker = getMap().addMarker(
					new MarkerOptions().position(markPos).anchor(0.5f, 1).icon(
							BitmapDescriptorFactory.fromResource(R.drawable.pin_selected)));
		}
		mShopLocationMarker.setPosition(markPos);
		mShopLocationMarker.setInfoWindowEnable(false);
		
		moveToLatLng(markPos);
	}

	private void changeAddress(final String addressStr) {
		// An empty address field is filled straight away; a different existing address is replaced
		// only after the user confirms; the same text or an empty suggestion changes nothing.
		if (!TextUtils.isEmpty(addressStr)) {
			CharSequence addrText = address.getText();
			if (TextUtils.isEmpty(addrText)) {
				address.setText(addressStr);
			} else {
				if (!addrText.toString().equals(
						addressStr)) {
					new AlertDialog.Builder(this).setTitle(
							getResources().getString(R.string.tip_replace_address)).setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									address.setText(addressStr);
								}
							}).setNegativeButton("取消", null).show();
				}
			}
		}
	}

	/**
	 * Top-level categories are those whose ParentID is 0.
	 */
	public static DPObject[] shopTypeList(DPObject[] categoryList) {
		return subCategoryList(categoryList, 0);
	}

	/**
	 * Keeps the entries whose ParentID equals the given ID, in input order; a null array gives
	 * null and no match gives an empty array.
	 */
	public static DPObject[] subCategoryList(DPObject[] categoryList, int shopType) {
		if (categoryList == null) {
			return null;
		} else {
			ArrayList<DPObject> list = new ArrayList<DPObject>();
			for (DPObject c : categoryList) {
				if (c.getInt("ParentID") == shopType) {
					list.add(c);
				}
			}
			return list.toArray(new DPObject[list.size()]);
		}
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// Responses to other requests are ignored; for this one the tracked request is cleared and
		// the progress dialog closed before anything else.
		if (req == addShopRequest) {
			addShopRequest = null;
			dismissDialog();

			if (resp.result() != null) {
				DPObject result = (DPObject) resp.result();

				String strSucc;

				DPObject succ = result;
				if (succ != null) {
					// The server's Content text is shown, and pressing OK closes the screen.
					strSucc = succ.getString("Content");
				} else {
					strSucc = "添加成功，经工作人员审核通过后，该商户即可被大家搜索！";
					Log.e("ShopAddActivity", "add shop return result fail!");
				}

				Dialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage(strSucc).setPositiveButton(
						"确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ShopAddActivity.this.finish();
							}

						}).create();
				dialog.show();

			}

		}

	}

	@Override
	public void onRequestFailed(MApiRequest request, MApiResponse e) {
		// The progress dialog is closed only for the tracked request, but a non-null error message
		// is shown for any failed request.
		if (request == addShopRequest) {
			addShopRequest = null;
			dismissDialog();
		}
		if (e.message() != null) {
			showMessageDialog(e.message());
		}
	}

	private void showMapLocateDialog() {
		launchMap();
	}

	private void launchMap() {
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("dpam://customlocationforaddshopmapbar"));
		// Passes the current pin, or -1 and -1 when nothing was marked, as the picker's starting
		// point.
		it.putExtra("lastlat", mMarkedLat);
		it.putExtra("lastlng", mMarkedLng);
		startActivityForResult(it, REQUEST_SELECT_GPS);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Trimmed snapshot of the form, built by getUserInput for both submit and the discard check.
	 */
	private static class ShopInfo {
		int shopType;
		String shopName;
		String address;
		String phone;
	}
	
	private void setCommitBtnStatus(){
		// The add button is enabled only when name, category subtitle and address are all
		// non-empty; the text is not trimmed here, so spaces count.
		if(TextUtils.isEmpty(shopName.getText()) || TextUtils.isEmpty(((TextView)btnShopType.getItemSubtitle()).getText()) 
				|| TextUtils.isEmpty(address.getText())){
			btnAdd.setEnabled(false);
		}else{
			btnAdd.setEnabled(true);
		}
	}
	

	@Override
	public void afterTextChanged(Editable s) {
		setCommitBtnStatus();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	protected int getContentViewResId() {
		return R.layout.shop_add_frame;
	}

	@Override
	protected void setUpMap() {
		// Starts two zoom levels below the map's maximum.
		zoomTo(getMap().getMaxZoomLevel() - 2);
	}

	@Override
	public void onMapClick(LatLng arg0) {
		showMapLocateDialog();
	}

	@Override
	public void onTabChanged(int curIndex) {
		// Tab 0 shows the hour wheels, any other index shows the day list, and each switch logs
		// its own event.
		if (curIndex == 0) {
			hourPicker.setVisibility(View.VISIBLE);

			dayPicker.setVisibility(View.GONE);
			statisticsEvent("addshop5", "addshop5_time", "",0, null);
		} else {
			hourPicker.setVisibility(View.GONE);

			dayPicker.setVisibility(View.VISIBLE);
			statisticsEvent("addshop5", "addshop5_time_date"	, "", 0, null);
		}
	}

	/**
	 * An entry's index equals its hour value, which lets showTimePickDialog turn a stored hour
	 * straight into a wheel position.
	 */
	final List<String> hourList = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",
			"13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23");
	/**
	 * Five-minute steps, so index times 5 gives the minute value.
	 */
	final List<String> minuteList = Arrays.asList("00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50",
			"55");

	/**
	 * Wheel adapter over a fixed string list; it lays out each item with date_item and sets the
	 * text on text1.
	 */
	class DateArrayAdapter extends AbstractWheelTextAdapter {
		private List<String> lists;

		protected DateArrayAdapter(Context context, List<String> items) {
			super(context, R.layout.date_item, 0);
			setItemTextResource(R.id.text1);
			lists = items;
		}

		@Override
		public int getItemsCount() {
			return this.lists.size();
		}

		@Override
		protected CharSequence getItemText(final int index) {
			return this.lists.get(index);
		}

		@Override
		public View getItem(final int index, final View convertView, final ViewGroup parent) {
			final TextView tv = (TextView) super.getItem(index, convertView, parent);
			return tv;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Flips both the row's check mark and the adapter's flag, so the row matches without a
		// list refresh.
		DayAdapter adapter = (DayAdapter) parent.getAdapter();
		if(adapter.getItemSelecteStatus(position)){
			view.findViewById(R.id.select).setVisibility(View.GONE);
			adapter.setItemSelecteStatus(position,false);
		}else{
			view.findViewById(R.id.select).setVisibility(View.VISIBLE);
			adapter.setItemSelecteStatus(position,true);
		}
	}

	/**
	 * Day list for the time dialog; all seven days start selected, and the three preset patterns
	 * let getSelectedStr name common choices.
	 */
	class DayAdapter extends BasicAdapter {
		final String[] items = new String[] { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };
		final boolean[] selected = new boolean[] { true, true, true, true, true, true, true };

		final boolean[] workDay = new boolean[] { true, true, true, true, true, false, false };
		final boolean[] allDay = new boolean[] { true, true, true, true, true, true, true };
		final boolean[] weekend = new boolean[] { false, false, false, false, false, true, true };

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public String getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ShopAddActivity.this.getLayoutInflater().inflate(R.layout.day_picker_item, null);
			}
			((TextView) convertView.findViewById(R.id.day)).setText(getItem(position));
			// The check mark comes from the selected array, so a recycled row always shows its own
			// day's state.
			convertView.findViewById(R.id.select).setVisibility(selected[position] ? View.VISIBLE : View.GONE);
			return convertView;
		}

		public boolean getItemSelecteStatus(int position) {
			return selected[position];
		}
		
		public void setItemSelecteStatus(int position,boolean status) {
			selected[position]=status;
		}

		public String getSelectedStr() {
			String selectedStr = "";
			boolean isWorkDay = true;
			boolean isAllDay = true;
			boolean isWeekend = true;
			// Joins the selected day names with commas, and per day tests equality with each
			// preset; not-XOR is true only when the two flags match.
			for (int i = 0; i < selected.length; i++) {
				if (selected[i]) {
					if (!"".equals(selectedStr)) {
						selectedStr += ",";
					}
					selectedStr += items[i];
				}
				isWorkDay &= (! (selected[i] ^ workDay[i]));
				isAllDay &= (! (selected[i] ^ allDay[i]));
				isWeekend &= (! (selected[i] ^ weekend[i]));
			}
			// A full match with a preset replaces the list, checked in the order every day,
			// weekdays, weekend; e.g. Monday to Friday gives "工作日", and no day selected gives "".
			if (isAllDay) {
				selectedStr = "每天";
			} else if (isWorkDay) {
				selectedStr = "工作日";
			} else if(isWeekend){
				selectedStr = "周末";
			}
			// Exposes the adapter's live selected array, not a copy.
			ShopAddActivity.this.selectedDate= selected;
			return selectedStr; 
		}

	}
}
