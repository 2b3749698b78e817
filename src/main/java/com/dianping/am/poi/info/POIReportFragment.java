package com.dianping.am.poi.info;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dianping.am.R;
import com.dianping.am.app.AMMapFragment;
import com.dianping.am.util.Utils;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;

import java.util.ArrayList;

public class POIReportFragment extends AMMapFragment implements
		OnClickListener, MApiRequestHandler, TextWatcher {
	/**
	 * Request codes tell onActivityResult which picker returned: position, category or business
	 * time.
	 */
	private static final int REQUEST_CODE_SEL_POS = 1;
	private static final int REQUEST_CODE_SEL_CATEGORY = 2;
	private static final int REQUEST_CODE_SEL_TIME = 3;

	private static final String OTHERINFO_STRING = "";

	private EditText mName;
	private EditText mAddress;
	private TextView mSelCategory;
	private View mSelPosition;
	private EditText mPhoneNum;
	private TextView mSelTime;
	private TextView mMapTextView;

	private String mAction;
	/**
	 * Set by the text watchers and by position or category picks; once true, Back shows a
	 * discard-confirmation dialog instead of leaving directly.
	 */
	private boolean mHasChangedValue = false;
	/**
	 * Seeded from the POI and replaced by the position picker; onClick treats a zero latitude or
	 * longitude as no position chosen yet.
	 */
	private double mEditedLat;
	private double mEditedLng;

	/**
	 * The one submission in flight; it is aborted before a new one starts, on progress-dialog
	 * cancel and on destroy.
	 */
	private MApiRequest mRequst;

	private DPObject mPOIInfo;
	private DPObject mFrom;

	/**
	 * Integer.MIN_VALUE marks no category chosen: checkInput rejects it and the category picker
	 * URL leaves out cid.
	 */
	private int mCategoryID = Integer.MIN_VALUE;
	private String mCategoryName;

	/**
	 * mTimeString comes from the time picker, and only its text before the first ';' is displayed;
	 * mOtherTimeInfo comes from the POI's BusinessHour or the picker, and the two are concatenated
	 * on submit.
	 */
	private String mTimeString = "";
	private String mOtherTimeInfo = OTHERINFO_STRING;
	
	//地址是否用户编辑过
	private boolean isAddressUserEdited = true;
	//地址是否是程序进行的编辑操作,比如派发逆地址下来、
	private boolean isCodeChange;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard closed when the screen opens, even though the form starts with
		// text fields.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		Intent intent = getActivity().getIntent();
		mPOIInfo = intent.getParcelableExtra("poi");
		if (null != mPOIInfo) {
			mEditedLat = mPOIInfo.getDouble("Latitude");
			mEditedLng = mPOIInfo.getDouble("Longitude");

			mCategoryID = mPOIInfo.getInt("CategoryID");
			mCategoryName = mPOIInfo.getString("CategoryName");
		}

		mFrom = intent.getParcelableExtra("from");

		Uri uri = intent.getData();
		if (uri != null) {
			mAction = uri.getQueryParameter("action");

			// A cid/cname pair in the URI applies only when action is "add", and it overrides any
			// category taken from the POI; a non-numeric cid makes Integer.valueOf throw
			// NumberFormatException.
			if (uri.getQueryParameter("cid") != null
					&& uri.getQueryParameter("cname") != null) {
				if ("add".equals(mAction)) {
					mCategoryID = Integer.valueOf(uri.getQueryParameter("cid"));
					mCategoryName = uri.getQueryParameter("cname");
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, savedInstanceState);
		mName = (EditText) view.findViewById(R.id.poi_report_name);
		mAddress = (EditText) view.findViewById(R.id.poi_report_address);
		mSelCategory = (TextView) view.findViewById(R.id.poi_report_sel_category);
		mSelPosition = view.findViewById(R.id.map_container);
		mPhoneNum = (EditText) view.findViewById(R.id.poi_report_phonenum);
		mSelTime = (TextView) view.findViewById(R.id.poi_report_sel_time);
		mMapTextView = (TextView) view.findViewById(R.id.poi_info_address);
		
		
		// Logs a statistics event each time the address field gains focus, not only the first
		// time.
		mAddress.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					statisticsEvent("addshop", "addshop_address", "", 0);
				}
			}
		});
		mSelPosition.setOnClickListener(this);
		mSelCategory.setOnClickListener(this);
		mSelTime.setOnClickListener(this);
		return view;
	}

	@Override
	public int layoutResId() {
		return R.layout.fragment_poi_report;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mPOIInfo != null) {
			StringBuilder name = new StringBuilder(mPOIInfo.getString("Name"));

			mName.setText(name.toString());

			if (name != null) {
				mName.setSelection(name.length());
			}

			String address = mPOIInfo.getString("Address");
			mAddress.setText(address);
			if (address != null) {
				mAddress.setSelection(address.length());
			}

			String phoneNo = mPOIInfo.getString("PhoneNo");
			mPhoneNum.setText(phoneNo);
			if (null != phoneNo) {
				mPhoneNum.setSelection(phoneNo.length());
			}

			String businessTimeString = mPOIInfo.getString("BusinessHour");
			if (!Utils.isTextEmpty(businessTimeString)) {
				mOtherTimeInfo = businessTimeString;
			}
		}

		// Any action other than "add", including a missing one, gets the error-report title.
		if ("add".equals(mAction)) {
			setTitle(getResources().getString(R.string.tip_poi_add));
		} else {
			setTitle(getResources().getString(R.string.tip_poi_error));
		}

		// Watchers are attached only after the fields are pre-filled, so the initial setText calls
		// do not mark the form as changed.
		mName.addTextChangedListener(this);
		mAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Ignores change callbacks where start, before and count are all zero; typing one
				// character at the start gives count 1 and counts as a change.
				if(start!=0||before!=0||count!=0){
					mHasChangedValue = true;
					// isCodeChange is true only while this fragment writes a picked address, so
					// such a write marks the form changed without marking the address as
					// user-edited.
					if(!isCodeChange){
						isAddressUserEdited = true;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mPhoneNum.addTextChangedListener(this);

		showPins(mFrom, mPOIInfo, false, true);

		// The map is a static preview; tapping its container opens the position editor instead.
		mapView().setBuiltInZoomControls(false);
		mapView().setClickable(false);

		mSelCategory.setText(mCategoryName);
	}

	@Override
	public void onDestroy() {
		if (mRequst != null) {
			// Aborting with this handler keeps a late response from trying to toast or finish
			// through a fragment that is going away.
			mapiService().abort(mRequst, this, true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(getResources().getString(R.string.tip_menu_submit))
				.setIcon(R.drawable.ic_action_commit)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The submit item is recognised by its localized title; submit runs only after checkInput
		// passes, and the superclass still receives the item.
		if (getResources().getString(R.string.tip_menu_submit).equals(
				item.getTitle())
				&& checkInput()) {
			submit();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// Back is always reported as handled here, because onBackPressed decides between leaving
		// and confirming.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			isHandled = true;
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}

		return isHandled;
	}

	@Override
	protected void onBackPressed() {
		if (mHasChangedValue) {
			// Confirming finishes the activity and discards the edits; the cancel button has no
			// listener, so it only closes the dialog.
			showDialog(
					getResources().getString(R.string.tip_menu_submit),
					getResources().getString(R.string.prompt_submit_cancel),
					getResources().getString(R.string.tip_confirm), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					}, getResources().getString(R.string.tip_cancel), null);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Uses the same all-zero filter as the address watcher, but touches no address flags.
		if(start!=0||before!=0||count!=0){
			mHasChangedValue = true;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * Checks name, address and category in that order and toasts only the first failure; text made
	 * only of whitespace counts as empty.
	 */
	private boolean checkInput() {
		boolean isOK = false;

		if (TextUtils.isEmpty(mName.getText().toString().trim())) {
			Toast.makeText(
					getActivity(),
					getResources().getString(R.string.tip_feedback_check_name),
					Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mAddress.getText().toString().trim())) {
			Toast.makeText(getActivity(),
					getResources()
							.getString(R.string.tip_feedback_check_address),
					Toast.LENGTH_SHORT).show();
		} else if (mCategoryID == Integer.MIN_VALUE) {
			Toast.makeText(getActivity(),
					getResources()
							.getString(R.string.tip_feedback_check_channel),
					Toast.LENGTH_SHORT).show();
		} else {
			isOK = true;
		}
		return isOK;
	}

	private void submit() {
		// Any action other than "add" posts to the feedback endpoint and logs the shop-info
		// statistics event.
		StringBuilder sb = new StringBuilder();
		//数据统计
		if ("add".equals(mAction)) {
			sb.append("http://api.example/addshop.yp");
			statisticsEvent("addshop", "addshop_submit", "", 0);
		} else {
			sb.append("http://api.example/addshopfeedback.yp");
			statisticsEvent("shopinfo", "shopinfo_feedback_submit", "", 0);
		}

		// Keys and values alternate in one flat list that becomes the mapiPost argument array, for
		// example ["flag","3","shopName","Cafe",...].
		ArrayList<String> params = new ArrayList<String>();
		params.add("flag");
		params.add(String.valueOf(3));

		params.add("shopName");
		params.add(mName.getText().toString().trim());

		// shopid is sent only when an existing POI is being corrected.
		if (mPOIInfo != null) {
			params.add("shopid");
			params.add(String.valueOf(mPOIInfo.getInt("ID")));
		}

		params.add("lat");
		params.add(String.valueOf(mEditedLat));

		params.add("lng");
		params.add(String.valueOf(mEditedLng));

		params.add("phone");
		params.add(mPhoneNum.getText().toString().trim());

		params.add("categoryid");
		params.add(String.valueOf(mCategoryID));

		params.add("businesshour");
		// Other info is appended directly with no separator, so a time string "A;" with other info
		// "B" is sent as "A;B".
		if (Utils.isTextEmpty(mOtherTimeInfo)) {
			params.add(mTimeString);
		} else {
			params.add(mTimeString + mOtherTimeInfo);
		}

		params.add("address");
		//用户编辑过地址，trim一下提交，否则原样提交
		if(isAddressUserEdited){
			params.add(mAddress.getText().toString().trim());
		}else{
			params.add(mAddress.getText().toString());
		}

		params.add("userlat");
		// mFrom is read here without a null check, so the "from" extra must be present before
		// submitting.
		params.add(String.valueOf(mFrom.getDouble("OffsetLat")));

		params.add("userlng");
		params.add(String.valueOf(mFrom.getDouble("OffsetLng")));

		// Aborting the earlier request before replacing it keeps only one submission in flight.
		if (mRequst != null) {
			mapiService().abort(mRequst, this, true);
		}

		mRequst = BasicMApiRequest.mapiPost(sb.toString(),
				params.toArray(new String[0]));

		mapiService().exec(mRequst, this);

		// Cancelling this dialog aborts the request through onProgressDialogCancel.
		showProgressDialog(getResources().getString(R.string.promp_submit_now));
	}

	@Override
	protected void onProgressDialogCancel() {
		if (mRequst != null) {
			mapiService().abort(mRequst, this, true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_SEL_POS) {
				// Missing extras default to 0, which onClick later treats as no position chosen.
				mEditedLat = data.getDoubleExtra("lat", 0);
				mEditedLng = data.getDoubleExtra("lng", 0);

				// Old pins are cleared before the new position is drawn; editedShop carries only
				// the coordinates.
				mapView().clearOverlay();

				DPObject editedShop = new DPObject().edit()
						.putDouble("Latitude", mEditedLat)
						.putDouble("Longitude", mEditedLng).generate();

				showPins(mFrom, editedShop, false, true);

				final String address = data.getStringExtra("name");
				if (!Utils.isTextEmpty(address)) {
					// A non-empty address field is replaced only after the user confirms; an empty
					// one is filled at once.
					if (!Utils.isTextEmpty(mAddress.getText().toString())) {
						showDialog(
								getResources().getString(R.string.tip_prompt),
								getResources().getString(
										R.string.tip_replace_address),
								getResources().getString(R.string.tip_confirm),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// isCodeChange brackets setText so the watcher records a
										// change but not a user edit; isAddressUserEdited is
										// cleared after the watcher has run, and a later keystroke
										// sets it back to true.
										isCodeChange = true;
										mAddress.setText(address + " ");
										isCodeChange = false;
										isAddressUserEdited = false;
									}
								}, getResources().getString(R.string.tip_cancel), null);
					}else{
						isCodeChange = true;
						mAddress.setText(address + " ");
						isCodeChange = false;
						isAddressUserEdited = false;
					}
				}
				// Hides the map address label after any successful position pick and marks the
				// form changed, even when no address name came back.
				mMapTextView.setVisibility(View.GONE);
				mHasChangedValue = true;
			} else if (requestCode == REQUEST_CODE_SEL_CATEGORY) {
				// A result without cid yields Integer.MIN_VALUE, which checkInput then rejects.
				mCategoryID = data.getIntExtra("cid", Integer.MIN_VALUE);
				mCategoryName = data.getStringExtra("cname");

				mSelCategory.setText(mCategoryName);

				mHasChangedValue = true;
			} else if (requestCode == REQUEST_CODE_SEL_TIME) {
				Uri uri = data.getData();

				String timeDateString = uri.getQueryParameter("timeString");
				if (!Utils.isTextEmpty(timeDateString)) {
					mTimeString = timeDateString;
					// The full time string is kept for submission; only the part before the first
					// ';' is shown, so "X;Y" displays "X".
					mSelTime.setText(mTimeString.substring(0,
							mTimeString.indexOf(";")));
				}

				String otherInfoString = uri.getQueryParameter("otherinfo");
				if (!Utils.isTextEmpty(otherInfoString)) {
					mOtherTimeInfo = otherInfoString;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.map_container) {
			// Sends the origin's offset coordinates and encoded address; the shop position is
			// added only when both edited coordinates are non-zero.
			StringBuilder sb = new StringBuilder("dplocal://editpos?");
			sb.append("&fromlat=" + mFrom.getDouble("OffsetLat"));
			sb.append("&fromlng=" + mFrom.getDouble("OffsetLng"));
			sb.append("&fromaddress=" + Uri.encode(mFrom.getString("Address")));
			if (mEditedLat != 0 && mEditedLng != 0) {
				sb.append("&shoplat=" + mEditedLat + "&shoplng=" + mEditedLng);
			}
			if ("add".equals(mAction)) {
				sb.append("&action=addshopaddress");
			} else {
				sb.append("&action=addresserror");
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb
					.toString()));

			startActivityForResult(intent, REQUEST_CODE_SEL_POS);
			statisticsEvent("addshop", "addshop_map", "", 0);
		} else if (v.getId() == R.id.poi_report_sel_category) {
			StringBuilder sb = new StringBuilder("dplocal://categoryfilter?");
			// With no category chosen, cid is left out and the query starts at "&lat".
			if (mCategoryID != Integer.MIN_VALUE) {
				sb.append("cid=" + mCategoryID);
			}

			// A new place has no POI, so the category picker is centred on the origin's offset
			// coordinates.
			if (mPOIInfo != null) {
				sb.append("&lat=" + mPOIInfo.getDouble("Latitude"));
				sb.append("&lng=" + mPOIInfo.getDouble("Longitude"));
			} else {
				sb.append("&lat=" + mFrom.getDouble("OffsetLat"));
				sb.append("&lng=" + mFrom.getDouble("OffsetLng"));
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb
					.toString()));
			startActivityForResult(intent, REQUEST_CODE_SEL_CATEGORY);
		} else if (v.getId() == R.id.poi_report_sel_time) {
			StringBuilder sb = new StringBuilder(
					"dplocal://poibusinesstime?timeString=");
			// Both values are URL-encoded so that ';' and spaces survive; the picker returns them
			// in its result URI as timeString and otherinfo.
			sb.append(Uri.encode(mTimeString)).append("&otherinfo=")
					.append(Uri.encode(mOtherTimeInfo));

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb
					.toString()));
			startActivityForResult(intent, REQUEST_CODE_SEL_TIME);
			statisticsEvent("addshop", "addshop_time", "", 0);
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
		// Any completed response is handled as success: the progress dialog closes, an
		// action-specific toast is shown and the screen finishes.
		dismissDialog();

		String s = "add".equals(mAction) ? getResources().getString(
				R.string.tip_feedback_ok) : getResources().getString(
				R.string.tip_feedback_checkin);

		Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();

		getActivity().finish();
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		dismissDialog();

		// On failure the screen stays open for a retry and shows the server's message content if
		// one came back, otherwise a generic error.
		Toast.makeText(
				getActivity(),
				resp.message() == null ? getResources().getString(
						R.string.prompt_request_error) : resp.message()
						.content(), Toast.LENGTH_LONG).show();
	}
}
